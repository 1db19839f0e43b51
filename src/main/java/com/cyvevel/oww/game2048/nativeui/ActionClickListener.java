/*
 * Click listener that hands each click, with its stored key, view and action plus the clicked
 * view, to the static handler Game2048NativeAppView.onButtonClick.
 */
package com.cyvevel.oww.game2048.nativeui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final Game2048NativeAppView view;
    public final String key;
    public final Function0<?> action;

    /**
     * Arguments come in as key, view, action, an order unlike the field order, so callers must
     * pass them positionally in this order.
     */
    public ActionClickListener(String key, Game2048NativeAppView view, Function0<?> action) {
        this.view = view;
        this.key = key;
        this.action = action;
    }

    @Override
    public final void onClick(View clickedView) {
        Game2048NativeAppView.onButtonClick(view, key, action, clickedView);
    }
}
