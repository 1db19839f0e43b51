package com.cyvevel.oww.game2048.nativeui;

import android.app.Dialog;

import com.cyvevel.oww.game2048.game.GameState;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class DialogAction implements Function0<Object> {
    public final Object target;
    public final Object action;
    public final int kind;

    public DialogAction(int kind, Object target, Object action) {
        this.kind = kind;
        this.target = target;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                GameState gameState = (GameState) target;
                Game2048NativeAppView appView = (Game2048NativeAppView) action;
                return Game2048NativeAppView.continueOrNewGame(gameState, appView);
            default:
                android.app.Dialog dialog = (android.app.Dialog) target;
                Function0<?> callback = (Function0<?>) action;
                dialog.dismiss();
                callback.invoke();
                return Unit.INSTANCE;
        }
    }
}
