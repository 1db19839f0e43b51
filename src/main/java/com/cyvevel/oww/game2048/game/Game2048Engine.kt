/*
 * Runs a 4x4 game of 2048 and keeps it in one SharedPreferences file. createGame or loadGame
 * returns a mutable GameState. move slides and merges the board in place through slide and
 * mergeLine, saves the prior values for a one-step undo, adds a random tile and updates the won
 * and over flags. move and undo change only the in-memory state, so saveGame must be called to
 * persist them. The same file also holds the game history, capped at thirty records, and the
 * privacy flag.
 */
package com.cyvevel.oww.game2048.game

import android.content.Context
import java.util.Locale
import kotlin.math.max
import kotlin.random.Random

object Game2048Engine {
    const val MODE_CLASSIC = 0
    const val MODE_CHALLENGE = 1
    const val MODE_EXPERT = 2

    val MODE_LABELS = arrayOf("经典 · 目标 2048", "挑战 · 目标 4096", "专家 · 目标 8192")

    /**
     * The mode is clamped before lookup, so -1 maps to classic (2048) and 5 maps to expert (8192).
     */
    fun targetFor(mode: Int): Int = when (mode.coerceIn(MODE_CLASSIC, MODE_EXPERT)) {
        MODE_CHALLENGE -> TARGET_CHALLENGE
        MODE_EXPERT -> TARGET_EXPERT
        else -> TARGET_CLASSIC
    }

    /**
     * Clones each row so that later in-place slides do not change the copy; source must have at
     * least SIZE rows.
     */
    fun copy(source: Array<IntArray>): Array<IntArray> = Array(SIZE) { row -> source[row].clone() }

    fun createGame(
        context: Context,
        mode: Int,
    ): GameState {
        val emptyBoard = Array(SIZE) { IntArray(SIZE) }
        // The stored best score carries over, so starting a new game does not reset it.
        val bestScore = prefs(context).getInt("best_score", 0)
        val state =
            GameState(
                board = emptyBoard,
                score = 0,
                bestScore = bestScore,
                startTime = System.currentTimeMillis(),
                moves = 0,
                isWon = false,
                isOver = false,
                historyRecorded = false,
                mode = mode.coerceIn(MODE_CLASSIC, MODE_EXPERT),
                previousBoard = null,
                previousScore = 0,
                previousMoves = 0,
                previousWon = false,
                previousOver = false,
                canUndo = false,
            )
        // Both starting tiles go onto the empty board, and the result is saved at once, replacing
        // any stored game and its undo data.
        addRandomTile(state.board)
        addRandomTile(state.board)
        saveGame(context, state)
        return state
    }

    fun loadGame(context: Context): GameState {
        val sp = prefs(context)
        val boardStr = sp.getString("board", "").orEmpty()
        // With no stored board, a fresh classic game is created, and that call also saves it.
        if (boardStr.isEmpty()) {
            return createGame(context, MODE_CLASSIC)
        }

        // mode is read exactly as stored, without clamping; targetFor clamps it when the target is
        // looked up.
        return GameState(
            board = decode(boardStr),
            score = sp.getInt("score", 0),
            bestScore = sp.getInt("best_score", 0),
            startTime = sp.getLong("start_time", System.currentTimeMillis()),
            moves = sp.getInt("moves", 0),
            isWon = sp.getBoolean("won", false),
            isOver = sp.getBoolean("over", false),
            historyRecorded = sp.getBoolean("history_recorded", false),
            mode = sp.getInt("mode", MODE_CLASSIC),
            previousBoard = sp.getString("undo_board", null)?.let { decode(it) },
            previousScore = sp.getInt("undo_score", 0),
            previousMoves = sp.getInt("undo_moves", 0),
            previousWon = sp.getBoolean("undo_won", false),
            previousOver = sp.getBoolean("undo_over", false),
            canUndo = sp.getBoolean("can_undo", false),
        )
    }

    fun saveGame(
        context: Context,
        state: GameState,
    ) {
        // apply writes in the background. A null undo_board removes that key, so loadGame later
        // reads null and restores no snapshot.
        prefs(context)
            .edit()
            .putString("board", encode(state.board))
            .putInt("score", state.score)
            .putInt("best_score", max(state.bestScore, state.score))
            .putLong("start_time", state.startTime)
            .putInt("moves", state.moves)
            .putBoolean("won", state.isWon)
            .putBoolean("over", state.isOver)
            .putBoolean("history_recorded", state.historyRecorded)
            .putInt("mode", state.mode)
            .putString("undo_board", state.previousBoard?.let(::encode))
            .putInt("undo_score", state.previousScore)
            .putInt("undo_moves", state.previousMoves)
            .putBoolean("undo_won", state.previousWon)
            .putBoolean("undo_over", state.previousOver)
            .putBoolean("can_undo", state.canUndo)
            .apply()
        // Mirrors the persisted best into memory; for example, best 1000 and score 1200 leave both
        // the stored and in-memory best at 1200.
        state.bestScore = max(state.bestScore, state.score)
    }

    fun undo(state: GameState): Boolean {
        // Undo needs both a snapshot and canUndo; expert moves store a snapshot but leave canUndo
        // false.
        val previousBoard = state.previousBoard ?: return false
        if (!state.canUndo) return false
        // Copies the snapshot so later slides on the board cannot change it.
        state.board = copy(previousBoard)
        state.score = state.previousScore
        state.moves = state.previousMoves
        state.isWon = state.previousWon
        state.isOver = state.previousOver
        // Clearing the snapshot limits undo to a single step until the next successful move.
        state.previousBoard = null
        state.canUndo = false
        return true
    }

    fun move(
        state: GameState,
        direction: Direction,
    ): MoveResult {
        // A finished game rejects moves and reports no change.
        if (state.isOver) return MoveResult(false, 0, state.isWon, true)

        // The snapshot is taken before slide, because slide rewrites the board in place.
        val previousBoard = copy(state.board)
        val scoreGain = slide(state.board, direction)
        // null means no tile changed, so no tile is added and the undo data stays as it was; only
        // the over flag is rechecked.
        if (scoreGain == null) {
            state.isOver = !hasMoves(state.board)
            return MoveResult(false, 0, state.isWon, state.isOver)
        }

        state.previousBoard = previousBoard
        state.previousScore = state.score
        state.previousMoves = state.moves
        state.previousWon = state.isWon
        state.previousOver = state.isOver
        // Expert mode never allows undo.
        state.canUndo = state.mode != MODE_EXPERT

        state.score += scoreGain
        state.moves += 1
        // The new tile is placed after scoring and before the checks, so the over flag reflects
        // the board that includes it.
        addRandomTile(state.board)

        // isWon stays set once reached; for example, in classic mode any tile of 2048 or more sets
        // it.
        if (!state.isWon && state.board.any { row -> row.any { it >= targetFor(state.mode) } }) {
            state.isWon = true
        }
        state.isOver = !hasMoves(state.board)

        return MoveResult(true, scoreGain, state.isWon, state.isOver)
    }

    fun loadHistory(context: Context): List<String> {
        val raw =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("history", "")
                .orEmpty()
        // Records are stored one per line; blank lines are dropped, so an empty value gives an
        // empty list.
        return raw.split("\n").filter { it.isNotBlank() }
    }

    fun addHistory(
        context: Context,
        state: GameState,
    ) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = loadHistory(context).toMutableList()
        // Clamped at zero in case the clock reads earlier than startTime.
        val seconds = max(0L, (System.currentTimeMillis() - state.startTime) / 1000L)
        // For example, 125 seconds gives "2:05".
        val duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        // Newest first, in the form mode|score|moves|duration|won, where won is 1 or 0.
        existing.add(0, "${state.mode}|${state.score}|${state.moves}|$duration|${if (state.isWon) 1 else 0}")
        // Only the 30 newest records are kept.
        sp.edit().putString("history", existing.take(30).joinToString("\n")).apply()
    }

    fun isPrivacyAgreed(context: Context): Boolean =
        prefs(context).getBoolean("privacy_agreed", false)

    fun setPrivacyAgreed(
        context: Context,
        agreed: Boolean,
    ) {
        prefs(context).edit().putBoolean("privacy_agreed", agreed).apply()
    }

    private fun addRandomTile(board: Array<IntArray>) {
        val empty =
            buildList {
                for (row in 0 until SIZE) {
                    for (col in 0 until SIZE) {
                        if (board[row][col] == 0) add(row to col)
                    }
                }
            }
        // A full board gets no new tile.
        if (empty.isEmpty()) return
        val (row, col) = empty[Random.nextInt(empty.size)]
        // The empty cell is chosen uniformly; its value is 2 with 90% probability and 4 otherwise.
        board[row][col] = if (Random.nextFloat() < 0.9f) 2 else 4
    }

    // Returns the points gained, or null when no tile changed.
    private fun slide(
        board: Array<IntArray>,
        direction: Direction,
    ): Int? {
        // Each row or column is copied into cells so that index 0 is the edge the tiles move
        // toward; after merging, it is written back through the same mapping.
        var moved = false
        var scoreGain = 0

        for (line in 0 until SIZE) {
            val cells = IntArray(SIZE)
            for (index in 0 until SIZE) {
                // RIGHT and DOWN read from the far end; for example, RIGHT on the row [2,2,4,0]
                // gives cells [0,4,2,2].
                val sourceIndex =
                    when (direction) {
                        Direction.RIGHT,
                        Direction.DOWN,
                        -> SIZE - 1 - index
                        Direction.LEFT,
                        Direction.UP,
                        -> index
                    }
                val sourceRow =
                    when (direction) {
                        Direction.UP,
                        Direction.DOWN,
                        -> sourceIndex
                        Direction.LEFT,
                        Direction.RIGHT,
                        -> line
                    }
                val sourceCol =
                    when (direction) {
                        Direction.LEFT,
                        Direction.RIGHT,
                        -> sourceIndex
                        Direction.UP,
                        Direction.DOWN,
                        -> line
                    }
                cells[index] = board[sourceRow][sourceCol]
            }

            // Continuing that example, the merge gives [4,4,0,0] with a gain of 4.
            val merged = mergeLine(cells)
            scoreGain += merged.second

            for (index in 0 until SIZE) {
                val row =
                    when (direction) {
                        Direction.LEFT,
                        Direction.RIGHT,
                        -> line
                        Direction.UP,
                        Direction.DOWN,
                        -> index
                    }
                val col =
                    when (direction) {
                        Direction.UP,
                        Direction.DOWN,
                        -> line
                        Direction.LEFT,
                        Direction.RIGHT,
                        -> index
                    }
                // targetIndex mirrors sourceIndex, so the example row is written back as
                // [0,0,4,4].
                val targetIndex =
                    when (direction) {
                        Direction.RIGHT,
                        Direction.DOWN,
                        -> SIZE - 1 - index
                        Direction.LEFT,
                        Direction.UP,
                        -> index
                    }
                val before =
                    when (direction) {
                        Direction.UP,
                        Direction.DOWN,
                        -> board[targetIndex][col]
                        Direction.LEFT,
                        Direction.RIGHT,
                        -> board[row][targetIndex]
                    }
                val after = merged.first[index]
                // Any cell that differs marks the board as moved, whether the change came from a
                // slide or a merge.
                if (before != after) moved = true

                when (direction) {
                    Direction.UP,
                    Direction.DOWN,
                    -> board[targetIndex][col] = after
                    Direction.LEFT,
                    Direction.RIGHT,
                    -> board[row][targetIndex] = after
                }
            }
        }

        // Returns 0 rather than null when tiles slid but nothing merged.
        return if (moved) scoreGain else null
    }

    private fun mergeLine(line: IntArray): Pair<IntArray, Int> {
        // Zeros are dropped first, so gaps close before merging.
        val values = line.filterNot { it == 0 }.toMutableList()
        val merged = mutableListOf<Int>()
        var gain = 0
        var index = 0
        while (index < values.size) {
            // Equal neighbours merge left to right, and each tile merges at most once: [2,2,2,2]
            // becomes [4,4] with a gain of 8, and [4,2,2] becomes [4,4] with a gain of 4.
            if (index + 1 < values.size && values[index] == values[index + 1]) {
                val mergedValue = values[index] * 2
                merged.add(mergedValue)
                gain += mergedValue
                index += 2
            } else {
                merged.add(values[index])
                index += 1
            }
        }
        // The result is padded with zeros back to SIZE.
        while (merged.size < SIZE) merged.add(0)
        return merged.toIntArray() to gain
    }

    /**
     * A move exists if any cell is empty or matches its right or lower neighbour; checking only
     * those two directions covers every adjacent pair.
     */
    private fun hasMoves(board: Array<IntArray>): Boolean {
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                val value = board[row][col]
                if (value == 0) return true
                if (row + 1 < SIZE && value == board[row + 1][col]) return true
                if (col + 1 < SIZE && value == board[row][col + 1]) return true
            }
        }
        return false
    }

    /**
     * Row-major order, all values joined by commas, 16 numbers for a 4x4 board.
     */
    fun encode(values: Array<IntArray>): String = values.joinToString(",") { row -> row.joinToString(",") }

    private fun decode(raw: String): Array<IntArray> {
        // Tokens that are not numbers are dropped, which shifts later values forward; missing
        // cells become 0.
        val values = raw.split(",").mapNotNull { it.toIntOrNull() }
        return Array(SIZE) { row ->
            IntArray(SIZE) { col ->
                val index = row * SIZE + col
                if (index in values.indices) values[index] else 0
            }
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val PREFS = "oww_game2048_preferences"
    /**
     * Every loop assumes each board is SIZE by SIZE.
     */
    const val SIZE = 4
    private const val TARGET_CLASSIC = 2048
    private const val TARGET_CHALLENGE = 4096
    private const val TARGET_EXPERT = 8192
}
