package com.cyvevel.oww.game2048.nativeui;

import app.util.CommonUtils;

import y2.EnumEntries;

enum NativeScreen {
    HOME,
    GAME,
    DIFFICULTY,
    ANSWER,
    HISTORY,
    PRIVACY;

    private static final EnumEntries $ENTRIES = CommonUtils.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
