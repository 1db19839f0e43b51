/*
 * Checks Game2048PanZoomContainer's touch handling with a content view that records every action
 * and the last x it receives. A two-finger pinch scales the canvas about the fingers' midpoint and
 * cancels the content's touch, while a one-finger vertical drag reaches the content unchanged.
 */
package com.cyvevel.oww.game2048.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Game2048PanZoomContainerTest {
    private final List<Integer> contentActions = new ArrayList<>();
    private float contentX;
    private Game2048PanZoomContainer container;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records each action and its x in the content's own coordinates, so a scaled canvas shows
        // up as a shifted x.
        View content = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                contentActions.add(event.getActionMasked());
                contentX = event.getX();
                return true;
            }
        };
        container = new Game2048PanZoomContainer(activity, content);
        activity.setContentView(container);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** One event with a pointer at each x, all at y = 200. */
    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // A lone pointer's move goes to y 300, which makes the one-finger gesture a 100 px
            // vertical drag; every other event stays at y 200.
            coords[i].y = action == MotionEvent.ACTION_MOVE && xs.length == 1 ? 300f : 200f;
        }
        // Pointer ids equal their index; each call dispatches one event and then recycles it.
        MotionEvent event = MotionEvent.obtain(0L, 0L, action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers spread from 100 px apart to 300 px apart about (150, 200), then lift. */
    private void pinch() {
        touch(MotionEvent.ACTION_DOWN, 100f);
        // POINTER_DOWN shifted by pointer index 1 reports the second finger landing at x 200.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f);
        touch(MotionEvent.ACTION_MOVE, 50f, 250f);
        // The gap between the fingers grows from 100 to 200 to 300 px, while their midpoint stays
        // at x 150.
        touch(MotionEvent.ACTION_MOVE, 0f, 300f);
        // Lets 100 ms of main-looper time pass before the fingers lift.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(MotionEvent.ACTION_UP, 0f);
    }

    @Test
    public void pinchZoomsTheCanvas() {
        pinch();
        // Scaled by 1.06 about the fingers' focus (150, 200): x 256 on screen is x 250 on the canvas.
        touch(MotionEvent.ACTION_DOWN, 256f);
        assertEquals(250f, contentX, 0.01f);
        // The pinch took the gesture from the content, which was sent ACTION_CANCEL.
        assertTrue(contentActions.contains(MotionEvent.ACTION_CANCEL));
    }

    @Test
    public void pinchBelowAndroid10ScalesAboutTheFingers() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 9 and restored in finally, so later tests see the real
        // value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            pinch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        float[] point = {250f, 200f};
        // Mapping canvas point (250, 200) through the container's matrix gives 150 + 100 × 1.06 =
        // 256 across, and y stays 200 because it equals the focus y.
        container.getMatrix().mapPoints(point);
        assertEquals(256f, point[0], 0.01f);
        assertEquals(200f, point[1], 0.01f);
    }

    @Test
    public void verticalOneFingerDragReachesTheContent() {
        touch(MotionEvent.ACTION_DOWN, 100f);
        touch(MotionEvent.ACTION_MOVE, 100f);
        touch(MotionEvent.ACTION_UP, 100f);
        // No cancel is seen: the vertical drag reaches the content as down, move and up.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), contentActions);
    }
}
