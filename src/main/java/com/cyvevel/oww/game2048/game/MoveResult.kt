/*
 * Immutable outcome of one move: a change flag, points gained, and win and over flags.
 */
package com.cyvevel.oww.game2048.game

data class MoveResult(
    val changed: Boolean,
    val gained: Int,
    val won: Boolean,
    val over: Boolean
)
