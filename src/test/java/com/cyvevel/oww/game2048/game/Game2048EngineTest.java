/*
 * Exercises Game2048Engine's rules on hand-built boards: merging and scoring, blocked moves, mode
 * targets, game over, and one-step undo with its absence in expert mode. It also covers loading a
 * damaged saved board and the capped, newest-first history kept in shared preferences.
 */
package com.cyvevel.oww.game2048.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Game2048EngineTest {
    private static final Game2048Engine ENGINE = Game2048Engine.INSTANCE;

    /**
     * Copies each given row into the top rows of an empty 4 × 4 board, so short rows are padded
     * with zeros and missing rows stay empty; every other constructor argument is zero, false or
     * null.
     */
    private static GameState game(int mode, int[]... rows) {
        int[][] board = new int[4][4];
        for (int row = 0; row < rows.length; row++) {
            System.arraycopy(rows[row], 0, board[row], 0, rows[row].length);
        }
        return new GameState(board, 0, 0, 0L, 0, false, false, false, mode, null, 0, 0, false, false, false);
    }

    @Test
    public void eachTileMergesOncePerMoveAndScores() {
        GameState pairs = game(Game2048Engine.MODE_CLASSIC, new int[] {2, 2, 2, 2});
        // [2, 2, 2, 2] moved left becomes [4, 4, 0, 0] for 8 points: each pair merges once, and
        // the new 4s do not merge again into 8.
        assertEquals(new MoveResult(true, 8, false, false), ENGINE.move(pairs, Direction.LEFT));
        assertEquals(4, pairs.getBoard()[0][0]);
        assertEquals(4, pairs.getBoard()[0][1]);

        GameState chain = game(Game2048Engine.MODE_CLASSIC, new int[] {0}, new int[] {0}, new int[] {8, 4, 4, 0});
        // [8, 4, 4, 0] moved right: the 4s merge into one 8 beside the existing 8, which does not
        // merge again in the same move, so the gain is 8, not 16.
        assertEquals(8, ENGINE.move(chain, Direction.RIGHT).getGained());
        assertEquals(8, chain.getBoard()[2][3]);
        assertEquals(8, chain.getBoard()[2][2]);
        assertEquals(8, chain.getScore());
        assertEquals(1, chain.getMoves());
    }

    @Test
    public void blockedMoveLeavesBoardAndScore() {
        GameState state = game(Game2048Engine.MODE_CLASSIC, new int[] {4, 2, 0, 0}, new int[] {2, 0, 0, 0});
        String before = ENGINE.encode(state.getBoard());
        // Left is blocked because row 0 is packed with unequal neighbours and row 1 already sits
        // at the edge; up is blocked because column 0 holds 4 over 2.
        assertFalse(ENGINE.move(state, Direction.LEFT).getChanged());
        assertFalse(ENGINE.move(state, Direction.UP).getChanged());
        assertEquals(before, ENGINE.encode(state.getBoard()));
        assertEquals(0, state.getScore());
        // A refused move leaves no step to undo.
        assertFalse(state.getCanUndo());
    }

    @Test
    public void winsOnlyAtTheModesTarget() {
        // Challenge mode needs 4096: two 1024s merge to 2048, which is not a win, while two 2048s
        // give 4096, which wins.
        GameState challenge = game(Game2048Engine.MODE_CHALLENGE, new int[] {1024, 1024});
        assertFalse(ENGINE.move(challenge, Direction.LEFT).getWon());
        GameState reached = game(Game2048Engine.MODE_CHALLENGE, new int[] {2048, 2048});
        assertTrue(ENGINE.move(reached, Direction.LEFT).getWon());
    }

    @Test
    public void gameIsOverWhenNoDirectionCanMove() {
        // The only equal neighbours are the two 2s in row 0; after LEFT no move is possible, so
        // RIGHT changes nothing and reports over.
        GameState state = game(Game2048Engine.MODE_CLASSIC, new int[] {2, 2, 8, 16}, new int[] {32, 64, 128, 256},
                new int[] {2, 4, 8, 16}, new int[] {4, 8, 16, 32});
        assertTrue(ENGINE.move(state, Direction.LEFT).getOver());
        String finished = ENGINE.encode(state.getBoard());
        assertEquals(new MoveResult(false, 0, false, true), ENGINE.move(state, Direction.RIGHT));
        assertEquals(finished, ENGINE.encode(state.getBoard()));
    }

    @Test
    public void undoTakesBackOneMoveOnlyAndNeverInExpertMode() {
        GameState state = game(Game2048Engine.MODE_CHALLENGE, new int[] {2, 2});
        ENGINE.move(state, Direction.LEFT);
        // Undo restores the board, score and move count of the single previous step; a second undo
        // finds nothing.
        assertTrue(ENGINE.undo(state));
        assertArrayEquals(new int[] {2, 2, 0, 0}, state.getBoard()[0]);
        assertEquals(0, state.getScore());
        assertEquals(0, state.getMoves());
        assertFalse(ENGINE.undo(state));

        GameState expert = game(Game2048Engine.MODE_EXPERT, new int[] {2, 2});
        ENGINE.move(expert, Direction.LEFT);
        // In expert mode undo is refused and the merged 4 stays.
        assertFalse(ENGINE.undo(expert));
        assertEquals(4, expert.getBoard()[0][0]);
    }

    @Test
    public void damagedSavedBoardStillLoads() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored board has a non-numeric entry and an empty one; loading drops both, packs 2,
        // 4 and 8 into the first cells and leaves the rest 0.
        context.getSharedPreferences("oww_game2048_preferences", Context.MODE_PRIVATE)
                .edit().putString("board", "2,x,4,,8").apply();
        int[][] board = ENGINE.loadGame(context).getBoard();
        assertArrayEquals(new int[] {2, 4, 8, 0}, board[0]);
        assertArrayEquals(new int[] {0, 0, 0, 0}, board[3]);
    }

    @Test
    public void historyKeepsTheNewest30First() {
        Context context = RuntimeEnvironment.getApplication();
        GameState state = game(Game2048Engine.MODE_EXPERT);
        // A start 125 seconds ago makes the duration field 2:05.
        state.setStartTime(System.currentTimeMillis() - 125_000L);
        // 31 records are one more than the cap of 30, so score 1 is dropped, score 31 comes first
        // and score 2 last.
        for (int score = 1; score <= 31; score++) {
            state.setScore(score);
            ENGINE.addHistory(context, state);
        }
        List<String> history = ENGINE.loadHistory(context);
        assertEquals(30, history.size());
        assertEquals("2|31|0|2:05|0", history.get(0));
        assertEquals("2|2|0|2:05|0", history.get(29));
    }
}
