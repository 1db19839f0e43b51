/*
 * Four board move directions, with a Kotlin entries list built once from values() and returned
 * unchanged.
 */
package com.cyvevel.oww.game2048.game;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum Direction {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
