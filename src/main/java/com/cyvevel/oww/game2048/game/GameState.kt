/*
 * Mutable record of one game's board and counters, with a second, nullable board and its own
 * score, moves and flags kept beside the current ones.
 */
package com.cyvevel.oww.game2048.game

data class GameState(
    var board: Array<IntArray>,
    var score: Int,
    var bestScore: Int,
    var startTime: Long,
    var moves: Int,
    var isWon: Boolean,
    var isOver: Boolean,
    var historyRecorded: Boolean,
    var mode: Int,
    var previousBoard: Array<IntArray>?,
    var previousScore: Int,
    var previousMoves: Int,
    var previousWon: Boolean,
    var previousOver: Boolean,
    var canUndo: Boolean
)
