/*
 * Zero-argument callback whose integer kind picks one of two dialog behaviours; target and action
 * are kept as Object and cast only when invoked.
 */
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
        // Kind 0 needs a GameState and the app view and returns continueOrNewGame's result; any
        // other kind needs a Dialog and a Function0, dismisses first, then runs the action and
        // returns Unit.
        switch (kind) {
            case 0:
                return Game2048NativeAppView.continueOrNewGame(
                        (GameState) target, (Game2048NativeAppView) action);
            default:
                ((Dialog) target).dismiss();
                ((Function0<?>) action).invoke();
                return Unit.INSTANCE;
        }
    }
}
