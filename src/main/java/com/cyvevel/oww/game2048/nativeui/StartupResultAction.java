/*
 * Stateless callback whose invoke only returns the result of Game2048NativeAppView.doNothing.
 */
package com.cyvevel.oww.game2048.nativeui;

import kotlin.jvm.functions.Function0;

public final class StartupResultAction implements Function0<Object> {
    @Override
    public final Object invoke() {
        return Game2048NativeAppView.doNothing();
    }
}
