/*
 * Each test saves consent or a game through Game2048Engine, builds a fresh view with open, then
 * clicks buttons found by tag and dialog buttons found by label. It checks on-screen text,
 * dialogs, and what the engine reloads from storage. Since the view reads the saved game and
 * consent in its constructor, calling open again shows exactly what was persisted.
 */
package com.cyvevel.oww.game2048.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevel.oww.game2048.game.Game2048Engine;
import com.cyvevel.oww.game2048.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The app's screens and actions, clicked through the real view inside an Activity, as the launcher shows it behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class Game2048NativeAppViewTest {
    private static final Game2048Engine ENGINE = Game2048Engine.INSTANCE;

    private Activity activity;
    private Game2048NativeAppView view;

    private void open() {
        // A new Activity and view each time, so nothing survives reopening unless it was saved
        // through the engine.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new Game2048NativeAppView(activity);
        activity.setContentView(view);
        // Runs queued main-looper tasks so posted work has finished before any assertion.
        idle();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Consent given and a saved game whose first row is [first], the rest empty. */
    private void openGame(int mode, int... first) {
        // The game is saved before open because the view loads it in its constructor; clicking
        // game then shows it on the GAME screen.
        ENGINE.setPrivacyAgreed(context(), true);
        int[][] board = new int[4][4];
        System.arraycopy(first, 0, board[0], 0, first.length);
        ENGINE.saveGame(context(), new GameState(board, 0, 0, System.currentTimeMillis(), 0,
                false, false, false, mode, null, 0, 0, false, false, false));
        open();
        click("game");
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private void click(String tag) {
        View button = view.findViewWithTag(tag);
        // The enabled check makes a test fail instead of clicking a button the user could not
        // press.
        assertTrue(tag + " is enabled", button.isEnabled());
        button.performClick();
    }

    private static String texts(View root) {
        // Buttons are TextViews too, so their labels are included; texts are gathered depth first,
        // one per line, for substring checks.
        if (root instanceof TextView) {
            return ((TextView) root).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static Dialog clickInDialog(String label) {
        // Works on the most recently shown dialog, clicks the first view whose text equals label,
        // and returns the dialog so callers can check that it closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), label).performClick();
        return dialog;
    }

    private static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void backKey() {
        // Sends both halves of a press, since the view runs its back action only on key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void firstStartAsksForConsentAndRemembersIt() {
        open();
        // Without consent the PRIVACY screen is shown, so the home button tagged game is absent.
        assertNull(view.findViewWithTag("game"));
        click("decline");
        assertTrue(activity.isFinishing());

        open();
        // Agreeing is saved, so the next open starts on HOME and offers no agree button.
        click("agree");
        assertNotNull(view.findViewWithTag("game"));
        open();
        assertNotNull(view.findViewWithTag("game"));
        assertNull(view.findViewWithTag("agree"));
    }

    @Test
    public void homeOpensEveryScreenAndEachComesBack() {
        ENGINE.setPrivacyAgreed(context(), true);
        open();
        // Each pair is a home-button tag and a text found only on the screen that button opens.
        String[][] screens = {{"game", "步数"}, {"difficulty", "难度"}, {"answer", "玩法"},
                {"history", "暂无记录"}, {"privacy", "只保存在这块手表上"}};
        for (String[] screen : screens) {
            click(screen[0]);
            assertTrue(screen[0], texts(view).contains(screen[1]));
            // With consent given, the privacy screen shows back instead of agree.
            assertNull(view.findViewWithTag("agree"));
            click("back");
            assertNotNull(view.findViewWithTag(screen[0]));
        }
    }

    @Test
    public void arrowMovesScoresAndSaves() {
        openGame(Game2048Engine.MODE_CLASSIC, 2, 2);
        click("LEFT");
        // 2 and 2 merge to 4, so score and best are both 4 after one move.
        assertTrue(texts(view).contains("分数 4  最高 4  步数 1"));
        GameState saved = ENGINE.loadGame(context());
        assertEquals(4, saved.getBoard()[0][0]);
        assertEquals(1, saved.getMoves());
    }

    @Test
    public void undoTakesBackOneMoveButNeverInExpertMode() {
        openGame(Game2048Engine.MODE_CLASSIC, 2, 2);
        assertFalse(view.findViewWithTag("undo").isEnabled());
        click("LEFT");
        click("undo");
        GameState saved = ENGINE.loadGame(context());
        // The first seven characters of the comma-separated encoding are the first row, back to
        // 2,2,0,0.
        assertEquals("2,2,0,0", ENGINE.encode(saved.getBoard()).substring(0, 7));
        assertEquals(0, saved.getScore());
        assertFalse(view.findViewWithTag("undo").isEnabled());

        openGame(Game2048Engine.MODE_EXPERT, 2, 2);
        click("LEFT");
        // Expert mode never enables undo, even after a move.
        assertFalse(view.findViewWithTag("undo").isEnabled());
    }

    @Test
    public void resetAsksFirstThenStartsAnewInTheSameMode() {
        openGame(Game2048Engine.MODE_CHALLENGE, 2, 2);
        click("LEFT");
        click("reset");
        // Idle is needed because the reset dialog is built in a posted task.
        idle();
        assertFalse(clickInDialog("取消").isShowing());
        // Cancelling keeps the game, so the one move made is still saved.
        assertEquals(1, ENGINE.loadGame(context()).getMoves());

        click("reset");
        idle();
        clickInDialog("确定");
        GameState saved = ENGINE.loadGame(context());
        // Confirming starts a new game with zero moves in the same challenge mode.
        assertEquals(0, saved.getMoves());
        assertEquals(Game2048Engine.MODE_CHALLENGE, saved.getMode());
        assertTrue(texts(view).contains("步数 0"));
    }

    @Test
    public void winLetsPlayGoOnAndGameOverStartsAnewRecordedOnce() {
        // 1024 + 1024 reaches the classic target of 2048, so the win dialog appears; continuing
        // keeps the board and the move count.
        openGame(Game2048Engine.MODE_CLASSIC, 1024, 1024);
        click("LEFT");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("胜利"));
        assertFalse(clickInDialog("继续").isShowing());
        GameState won = ENGINE.loadGame(context());
        assertEquals(2048, won.getBoard()[0][0]);
        assertTrue(won.isWon() && won.getMoves() == 1 && texts(view).contains("步数 1"));

        ENGINE.setPrivacyAgreed(context(), true);
        // A full board whose only pair is the two 2s in row 0, the same board the engine's
        // game-over test uses.
        int[][] board = {{2, 2, 8, 16}, {32, 64, 128, 256}, {2, 4, 8, 16}, {4, 8, 16, 32}};
        ENGINE.saveGame(context(), new GameState(board, 0, 0, 0L, 0, false, false, false,
                Game2048Engine.MODE_CLASSIC, null, 0, 0, false, false, false));
        open();
        click("game");
        click("LEFT");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("游戏结束"));
        // An arrow pressed behind the open dialog adds no second record, since historyRecorded is
        // already set, and opens no new dialog, since the game was already over.
        click("DOWN");
        assertEquals(1, ENGINE.loadHistory(context()).size());
        // Playing again starts a new game without adding another history record.
        clickInDialog("再来一局");
        assertEquals(0, ENGINE.loadGame(context()).getMoves());
        assertEquals(1, ENGINE.loadHistory(context()).size());
    }

    @Test
    public void choosingADifficultyStartsANewGameInThatMode() {
        openGame(Game2048Engine.MODE_CLASSIC, 2, 2);
        click("back");
        click("difficulty");
        // mode2 is the third difficulty button; it selects expert mode, which is then saved.
        click("mode2");
        assertTrue(texts(view).contains(ENGINE.getMODE_LABELS()[2]));
        assertEquals(Game2048Engine.MODE_EXPERT, ENGINE.loadGame(context()).getMode());
    }

    @Test
    public void helpNamesEachModesTargetAndTheUndoRule() {
        ENGINE.setPrivacyAgreed(context(), true);
        open();
        click("answer");
        String help = texts(view);
        // The targets double per mode: 2048 for classic, 4096 for challenge and 8192 for expert.
        assertTrue(help.contains("经典：合成 2048") && help.contains("挑战：合成 4096") && help.contains("专家：合成 8192"));
        assertTrue(help.contains("专家模式不能撤销"));
    }

    @Test
    public void historyListsRecordedGamesNewestFirst() {
        ENGINE.setPrivacyAgreed(context(), true);
        // Both records come from a game just created with no moves, so each shows 0 moves and
        // 0:00; the later one, won with 20 points, must be listed first.
        GameState game = ENGINE.createGame(context(), Game2048Engine.MODE_CHALLENGE);
        game.setScore(10);
        ENGINE.addHistory(context(), game);
        game.setScore(20);
        game.setWon(true);
        ENGINE.addHistory(context(), game);
        open();
        click("history");
        String history = texts(view);
        assertFalse(history.contains("暂无记录"));
        assertTrue(history.indexOf("挑战  分数 20  步数 0  用时 0:00  胜利")
                < history.indexOf("挑战  分数 10  步数 0  用时 0:00  未胜"));
    }

    @Test
    public void backKeyReturnsHomeThenCloses() {
        openGame(Game2048Engine.MODE_CLASSIC, 2, 2);
        // The first back press leaves GAME for HOME; the second, on HOME, finishes the activity.
        backKey();
        assertNotNull(view.findViewWithTag("game"));
        assertFalse(activity.isFinishing());
        backKey();
        assertTrue(activity.isFinishing());
    }
}
