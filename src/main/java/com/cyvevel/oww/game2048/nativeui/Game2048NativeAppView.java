/*
 * Draws every screen of the 2048 app in code, as a vertical LinearLayout inside a ScrollView
 * wrapped by a Game2048PanZoomContainer. show records the current NativeScreen and calls render,
 * which clears the layout and rebuilds that screen's widgets from the shared Game2048Engine and
 * the mutable GameState field. Arrow buttons call move, which changes the state through the
 * engine, records history once per finished game, saves, re-renders and may open a win or
 * game-over dialog. Package-level static methods take the view as an argument to switch screens,
 * undo, reset, accept consent or finish the activity.
 */
package com.cyvevel.oww.game2048.nativeui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.oww.game2048.R;
import com.cyvevel.oww.game2048.game.Direction;
import com.cyvevel.oww.game2048.game.Game2048Engine;
import com.cyvevel.oww.game2048.game.GameState;
import com.cyvevel.oww.game2048.game.MoveResult;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 应用唯一的视图：在可平移缩放的画布里用代码绘制当前的 {@link NativeScreen}。 */
public final class Game2048NativeAppView extends FrameLayout {
    /**
     * One engine object shared by this view and its static hooks; game rules, saving, history and
     * consent in this file all go through it.
     */
    private static final Game2048Engine ENGINE = Game2048Engine.INSTANCE;

    /** Empty cell first, then 2, 4, 8 … 2048; larger tiles share the last colour. */
    private static final int[] TILE_COLORS = {
            0xFF3A3A3A, 0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563, 0xFFF67C5F, 0xFFF65E3B,
            0xFFEDCF72, 0xFFEDCC61, 0xFFEDC850, 0xFFEDC53F, 0xFFEDC22E, 0xFF8E44AD,
    };

    /**
     * show calls its resetCanvasTransform on every screen change, before the new screen is
     * rendered.
     */
    private final Game2048PanZoomContainer canvas;
    /**
     * Cleared and refilled by render; text, title and row all append to it, so their call order is
     * the on-screen order from top to bottom.
     */
    private final LinearLayout content;
    /**
     * Screen currently displayed; read by render and by backOrFinish to choose between going home
     * and closing.
     */
    private NativeScreen screen;
    /**
     * Current game, loaded in the constructor and replaced whole by chooseMode and resetAction;
     * move and undoAction change it through the engine and then save it.
     */
    private GameState state;

    public Game2048NativeAppView(Context context) {
        super(context);
        // The saved game is loaded before any screen is drawn, because renderGame and the static
        // hooks read state directly.
        state = ENGINE.loadGame(context);
        ScrollView scroll = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        scroll.addView(content);
        // The pan-zoom container wraps the scroll view, so panning and zooming apply to the whole
        // scrolling page.
        canvas = new Game2048PanZoomContainer(context, scroll);
        addView(canvas);
        // Holding focus lets the back key reach dispatchKeyEvent.
        setFocusableInTouchMode(true);
        requestFocus();
        // Without saved consent the first screen is PRIVACY, whose agree and decline buttons take
        // the place of the usual back button.
        show(ENGINE.isPrivacyAgreed(context) ? NativeScreen.HOME : NativeScreen.PRIVACY);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key is handled here; every other key follows the normal dispatch.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        // The action runs on key-up only, so one press fires once; returning true consumes both
        // down and up, so the system never handles back itself.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            new IndexedViewAction(this, 13).invoke();
        }
        return true;
    }

    /**
     * Returns Unit so it can be the result of Kotlin Function0 actions and of the static hooks.
     */
    private Unit show(NativeScreen next) {
        screen = next;
        canvas.resetCanvasTransform();
        render();
        return Unit.INSTANCE;
    }

    /**
     * Each call discards all previous widgets and their listeners; buttons can be found afterwards
     * only through the string tags set in button.
     */
    private void render() {
        content.removeAllViews();
        switch (screen) {
            case HOME:
                title("2048");
                content.addView(button("game", "开始游戏", icon(R.drawable.ic_control_play), new IndexedViewAction(this, 0)));
                content.addView(button("difficulty", "难度", icon(R.drawable.ic_control_settings), new IndexedViewAction(this, 11)));
                content.addView(button("answer", "玩法", icon(R.drawable.ic_control_help), new IndexedViewAction(this, 9)));
                content.addView(button("history", "历史记录", icon(R.drawable.ic_control_history), new IndexedViewAction(this, 10)));
                content.addView(button("privacy", "隐私说明", icon(R.drawable.ic_document), new IndexedViewAction(this, 7)));
                break;
            case GAME:
                renderGame();
                break;
            case DIFFICULTY:
                title("难度");
                String[] labels = ENGINE.getMODE_LABELS();
                for (int mode = 0; mode < labels.length; mode++) {
                    // One button per label, tagged mode0, mode1 and so on; mode is copied into
                    // chosen because a lambda can capture only an effectively final variable.
                    int chosen = mode;
                    content.addView(button("mode" + mode, labels[mode], null, () -> chooseMode(chosen)));
                }
                content.addView(back(8));
                break;
            case ANSWER:
                title("玩法");
                text("按方向键让所有方块一起滑动，相同数字相撞合成它们的和，合成的数计入分数。");
                for (int mode = 0; mode < ENGINE.getMODE_LABELS().length; mode++) {
                    // One line per mode from modeName and targetFor; for example, a mode named 经典
                    // with target 2048 gives 经典：合成 2048.
                    text(modeName(mode) + "：合成 " + ENGINE.targetFor(mode) + " 即胜利");
                }
                text("撤销可退回一步；专家模式不能撤销。");
                text("没有空格也无法合并时，游戏结束。");
                content.addView(back(15));
                break;
            case HISTORY:
                renderHistory();
                break;
            case PRIVACY:
                title("隐私说明");
                text("游戏进度、最高分和历史记录只保存在这块手表上，不会上传或分享。");
                // Once consent is saved, this screen only informs and shows a back button; before
                // that it offers agree and decline side by side.
                if (ENGINE.isPrivacyAgreed(getContext())) {
                    content.addView(back(4));
                } else {
                    row(button("agree", "同意", null, new IndexedViewAction(this, 6)),
                            button("decline", "拒绝", null, new IndexedViewAction(this, 5)));
                }
                break;
        }
    }

    private void renderGame() {
        // The mode index selects the full label, so it must lie within the range of
        // getMODE_LABELS.
        text(ENGINE.getMODE_LABELS()[state.getMode()]);
        text("分数 " + state.getScore() + "  最高 " + state.getBestScore() + "  步数 " + state.getMoves());
        // Each inner array becomes one horizontal row of 44 dp square tiles with 2 dp margins, so
        // the grid follows the board's own dimensions.
        for (int[] values : state.getBoard()) {
            LinearLayout row = new LinearLayout(getContext());
            for (int value : values) {
                TextView tile = new TextView(getContext());
                // Empty cells show no text; 2 and 4 get dark text and larger values white.
                tile.setText(value == 0 ? "" : String.valueOf(value));
                tile.setGravity(Gravity.CENTER);
                tile.setTextColor(value <= 4 ? 0xFF776E65 : Color.WHITE);
                // For a power of two, numberOfTrailingZeros is its exponent: 2 gives index 1, 64
                // gives 6, 2048 gives 11, and 4096 or more is capped at index 12.
                tile.setBackgroundColor(value == 0
                        ? TILE_COLORS[0]
                        : TILE_COLORS[Math.min(Integer.numberOfTrailingZeros(value), TILE_COLORS.length - 1)]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(44), dp(44));
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                row.addView(tile, params);
            }
            content.addView(row);
        }
        // Direction buttons are tagged with the enum name (UP, DOWN, LEFT, RIGHT) and all use one
        // rotated arrow icon.
        row(arrow(Direction.UP, "上", 0f), arrow(Direction.DOWN, "下", 180f));
        row(arrow(Direction.LEFT, "左", 270f), arrow(Direction.RIGHT, "右", 90f));
        Button undo = button("undo", "撤销", null, new IndexedViewAction(this, 2));
        // Undo is clickable only while the state holds a step to take back.
        undo.setEnabled(state.getCanUndo());
        row(undo, button("reset", "重来", icon(R.drawable.ic_control_rotate), new IndexedViewAction(this, 12)));
        content.addView(back(1));
    }

    private void renderHistory() {
        title("历史记录");
        List<String> records = ENGINE.loadHistory(getContext());
        // An empty list shows a single placeholder line; the back button is still added below it.
        if (records.isEmpty()) {
            text("暂无记录");
        }
        // Each record is mode|score|moves|duration|won, as Game2048Engine.addHistory writes it.
        for (String record : records) {
            // split takes a regular expression, so the pipe is escaped; for example, 2|31|0|2:05|0
            // becomes mode 2's name, score 31, 0 moves, 2:05 elapsed and 未胜, because the last
            // field is not 1.
            String[] fields = record.split("\\|");
            text(modeName(Integer.parseInt(fields[0])) + "  分数 " + fields[1] + "  步数 " + fields[2]
                    + "  用时 " + fields[3] + "  " + ("1".equals(fields[4]) ? "胜利" : "未胜"));
        }
        content.addView(back(14));
    }

    private Unit move(Direction direction) {
        // The won and over flags are captured before the move, so each dialog appears only on the
        // move that first reaches that state.
        boolean wasWon = state.isWon();
        boolean wasOver = state.isOver();
        MoveResult result = ENGINE.move(state, direction);
        // historyRecorded stops a finished game from being added twice, for example when arrows
        // are pressed again after game over.
        if (result.getOver() && !state.getHistoryRecorded()) {
            ENGINE.addHistory(getContext(), state);
            state.setHistoryRecorded(true);
        }
        // Saved after every move, blocked ones included, and rendered before any dialog so the
        // board behind the dialog is current.
        ENGINE.saveGame(getContext(), state);
        render();
        // If one move both wins and ends the game, only the game-over dialog is shown.
        if (result.getOver() && !wasOver) {
            Dialog dialog = new Dialog(getContext());
            showDialog(dialog, "游戏结束", "得分 " + state.getScore(),
                    "再来一局", new DialogAction(1, dialog, new DialogAction(0, state, this)),
                    "查看棋盘", new DialogAction(1, dialog, new StartupResultAction()));
        } else if (result.getWon() && !wasWon) {
            Dialog dialog = new Dialog(getContext());
            showDialog(dialog, "胜利", "合成 " + ENGINE.targetFor(state.getMode()) + "，得分 " + state.getScore(),
                    "继续", new DialogAction(1, dialog, new DialogAction(0, state, this)), null, null);
        }
        return Unit.INSTANCE;
    }

    private Unit chooseMode(int mode) {
        // Choosing a mode always discards the current game and starts a new one in that mode.
        state = ENGINE.createGame(getContext(), mode);
        return show(NativeScreen.GAME);
    }

    private void showDialog(Dialog dialog, String title, String message,
                            String confirm, Function0<?> confirmAction, String other, Function0<?> otherAction) {
        // Builds the dialog body in code: the title, the message and the confirm button, plus a
        // second button only when other is non-null; the win dialog passes null.
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(18f);
        box.addView(titleView);
        TextView messageView = new TextView(getContext());
        messageView.setText(message);
        box.addView(messageView);
        Button confirmButton = new Button(getContext());
        confirmButton.setText(confirm);
        confirmButton.setOnClickListener(new DispatchingClickListener(confirmAction, 0));
        box.addView(confirmButton);
        if (other != null) {
            Button otherButton = new Button(getContext());
            otherButton.setText(other);
            otherButton.setOnClickListener(new DispatchingClickListener(otherAction, 1));
            box.addView(otherButton);
        }
        dialog.setContentView(box);
        dialog.show();
    }

    private String modeName(int mode) {
        // Keeps only the text before the first " · " separator, or the whole label if there is
        // none; the GAME screen header shows the full label instead.
        return ENGINE.getMODE_LABELS()[mode].split(" · ")[0];
    }

    private Drawable icon(int id) {
        return getContext().getDrawable(id);
    }

    private Button arrow(Direction direction, String label, float degrees) {
        // Equal from and to degrees make RotateDrawable draw at that fixed angle whatever its
        // level, so one arrow icon serves all four directions.
        RotateDrawable turned = new RotateDrawable();
        turned.setDrawable(icon(R.drawable.ic_control_arrow));
        turned.setFromDegrees(degrees);
        turned.setToDegrees(degrees);
        return button(direction.name(), label, turned, () -> move(direction));
    }

    private Button back(int kind) {
        // kind is passed to IndexedViewAction, and each screen passes its own value: 1 from GAME,
        // 4 from PRIVACY, 8 from DIFFICULTY, 14 from HISTORY and 15 from ANSWER.
        return button("back", "返回", icon(R.drawable.ic_control_back), new IndexedViewAction(this, kind));
    }

    private Button button(String key, String label, Drawable icon, Function0<?> action) {
        Button button = new Button(getContext());
        // The tag is both the key for findViewWithTag and the key given to ActionClickListener;
        // every back button uses back, but only one screen is built at a time.
        button.setTag(key);
        button.setText(label);
        // A null icon leaves the button without a start drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        button.setOnClickListener(new ActionClickListener(key, this, action));
        return button;
    }

    private void row(View... views) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        for (View view : views) {
            row.addView(view);
        }
        content.addView(row);
    }

    private void title(String words) {
        text(words).setTextSize(18f);
    }

    private TextView text(String words) {
        TextView view = new TextView(getContext());
        view.setText(words);
        view.setGravity(Gravity.CENTER);
        content.addView(view);
        return view;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density
        // 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    static Unit openGame(Game2048NativeAppView view) {
        return view.show(NativeScreen.GAME);
    }

    static Unit backFromGame(Game2048NativeAppView view) {
        return view.show(NativeScreen.HOME);
    }

    static Unit undoAction(Game2048NativeAppView view) {
        // Saves and redraws only when the engine reports that a step was taken back; otherwise
        // nothing changes.
        if (ENGINE.undo(view.state)) {
            ENGINE.saveGame(view.getContext(), view.state);
            view.render();
        }
        return Unit.INSTANCE;
    }

    static Unit resetAction(Game2048NativeAppView view) {
        // Starts a fresh game in the current mode, keeping the GAME screen, and redraws it.
        view.state = ENGINE.createGame(view.getContext(), view.state.getMode());
        view.render();
        return Unit.INSTANCE;
    }

    static Unit requestResetPost(Game2048NativeAppView view) {
        // The dialog is built in a posted runnable, so it appears only after the current click
        // returns and the main looper runs that task.
        view.post(() -> {
            Dialog dialog = new Dialog(view.getContext());
            view.showDialog(dialog, "重新开始？", "当前这局的进度会丢失。",
                    "确定", new DialogAction(1, dialog, new IndexedViewAction(view, 3)),
                    "取消", new IndexedViewAction(dialog, 16));
        });
        return Unit.INSTANCE;
    }

    /** After game over a new game in the same mode starts; after a win play simply goes on. */
    static Unit continueOrNewGame(GameState state, Game2048NativeAppView view) {
        return state.isOver() ? resetAction(view) : Unit.INSTANCE;
    }

    static Unit openDifficulty(Game2048NativeAppView view) {
        return view.show(NativeScreen.DIFFICULTY);
    }

    static Unit backFromDifficulty(Game2048NativeAppView view) {
        return view.show(NativeScreen.HOME);
    }

    static Unit openAnswer(Game2048NativeAppView view) {
        return view.show(NativeScreen.ANSWER);
    }

    static Unit backFromAnswer(Game2048NativeAppView view) {
        return view.show(NativeScreen.HOME);
    }

    static Unit openHistory(Game2048NativeAppView view) {
        return view.show(NativeScreen.HISTORY);
    }

    static Unit backFromHistory(Game2048NativeAppView view) {
        return view.show(NativeScreen.HOME);
    }

    static Unit openPrivacy(Game2048NativeAppView view) {
        return view.show(NativeScreen.PRIVACY);
    }

    static Unit backFromPrivacy(Game2048NativeAppView view) {
        return view.show(NativeScreen.HOME);
    }

    static Unit acceptPrivacy(Game2048NativeAppView view) {
        ENGINE.setPrivacyAgreed(view.getContext(), true);
        return view.show(NativeScreen.HOME);
    }

    static Unit finishActivity(Game2048NativeAppView view) {
        ((Activity) view.getContext()).finish();
        return Unit.INSTANCE;
    }

    /** The back key: HOME from any other screen; on HOME, or before consent is given, the app closes. */
    static Unit backOrFinish(Game2048NativeAppView view) {
        if (view.screen == NativeScreen.HOME || !ENGINE.isPrivacyAgreed(view.getContext())) {
            return finishActivity(view);
        }
        return view.show(NativeScreen.HOME);
    }

    static void onButtonClick(Game2048NativeAppView view, String key, Function0<?> action, View clickedView) {
        action.invoke();
    }

    static void invokeAction(Function0<?> action, View clickedView) {
        action.invoke();
    }

    static Unit doNothing() {
        return Unit.INSTANCE;
    }
}
