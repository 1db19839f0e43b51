/*
 * Click listener that runs one stored zero-argument action, with kind choosing how the call is
 * made.
 */
package com.cyvevel.oww.game2048.nativeui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DispatchingClickListener implements View.OnClickListener {
    public final Function0<?> action;
    public final int kind;

    public DispatchingClickListener(Function0<?> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View clickedView) {
        // Kind 0 routes through Game2048NativeAppView.invokeAction together with the clicked view;
        // kind 1 and every other value call the action directly and ignore the view.
        switch (kind) {
            case 0: {
                Game2048NativeAppView.invokeAction(action, clickedView);
                return;
            }
            case 1: {
                action.invoke();
                return;
            }
            default: {
                action.invoke();
                return;
            }
        }
    }
}
