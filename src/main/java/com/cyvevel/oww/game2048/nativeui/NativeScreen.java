/*
 * The six screens the native UI can show, with a Kotlin entries list built once from values() for
 * lookup or iteration.
 */
package com.cyvevel.oww.game2048.nativeui;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

enum NativeScreen {
    HOME,
    GAME,
    DIFFICULTY,
    ANSWER,
    HISTORY,
    PRIVACY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
