package com.cyvevel.oww.game2048.game;

import app.util.CommonUtils;

import y2.EnumEntries;

public enum Direction {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    private static final EnumEntries $ENTRIES = CommonUtils.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
