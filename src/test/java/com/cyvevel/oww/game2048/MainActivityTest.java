/*
 * Launches MainActivity under Robolectric and expects the offline verification to throw there, so
 * the activity is finishing and no view was set.
 */
package com.cyvevel.oww.game2048;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRefusesWithoutTheReleaseLicence() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // getChildAt returns null on an empty group, showing that setContentView was never
        // reached.
        assertNull(content.getChildAt(0));
    }
}
