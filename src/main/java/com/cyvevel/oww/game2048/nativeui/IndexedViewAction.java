/*
 * Zero-argument callback that maps an integer kind to one static navigation or game handler on
 * Game2048NativeAppView, so one class serves as many different button and dialog callbacks. The
 * held object is typed as KeyEvent.Callback because both a View and a Dialog implement that
 * interface.
 */
package com.cyvevel.oww.game2048.nativeui;

import android.app.Dialog;
import android.view.KeyEvent;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class IndexedViewAction implements Function0<Object> {
    public final KeyEvent.Callback view;
    public final int kind;

    /**
     * Arguments arrive as view then kind; the kind chosen must match the object passed in.
     */
    public IndexedViewAction(KeyEvent.Callback view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 15 cast the object to Game2048NativeAppView and return that handler's result;
        // passing a Dialog with one of these kinds throws ClassCastException.
        switch (kind) {
            case 0:
                return Game2048NativeAppView.openGame((Game2048NativeAppView) view);
            case 1:
                return Game2048NativeAppView.backFromGame((Game2048NativeAppView) view);
            case 2:
                return Game2048NativeAppView.undoAction((Game2048NativeAppView) view);
            case 3:
                return Game2048NativeAppView.resetAction((Game2048NativeAppView) view);
            case 4:
                return Game2048NativeAppView.backFromPrivacy((Game2048NativeAppView) view);
            case 5:
                return Game2048NativeAppView.finishActivity((Game2048NativeAppView) view);
            case 6:
                return Game2048NativeAppView.acceptPrivacy((Game2048NativeAppView) view);
            case 7:
                return Game2048NativeAppView.openPrivacy((Game2048NativeAppView) view);
            case 8:
                return Game2048NativeAppView.backFromDifficulty((Game2048NativeAppView) view);
            case 9:
                return Game2048NativeAppView.openAnswer((Game2048NativeAppView) view);
            case 10:
                return Game2048NativeAppView.openHistory((Game2048NativeAppView) view);
            case 11:
                return Game2048NativeAppView.openDifficulty((Game2048NativeAppView) view);
            case 12:
                return Game2048NativeAppView.requestResetPost((Game2048NativeAppView) view);
            case 13:
                return Game2048NativeAppView.backOrFinish((Game2048NativeAppView) view);
            case 14:
                return Game2048NativeAppView.backFromHistory((Game2048NativeAppView) view);
            case 15:
                return Game2048NativeAppView.backFromAnswer((Game2048NativeAppView) view);
            // Any kind outside 0 to 15 expects a Dialog and calls cancel rather than dismiss, so a
            // cancel listener set on the dialog also runs.
            default:
                ((Dialog) view).cancel();
                return Unit.INSTANCE;
        }
    }
}
