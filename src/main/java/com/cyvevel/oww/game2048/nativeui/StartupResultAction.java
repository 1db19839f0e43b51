package com.cyvevel.oww.game2048.nativeui;

import d3.Action0;

public final class StartupResultAction implements Action0 {
    @Override
    public final Object invoke() {
        return Game2048NativeAppView.doNothing();
    }
}
