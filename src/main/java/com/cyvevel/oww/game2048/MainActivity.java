/*
 * Shows Game2048NativeAppView as the activity's content only after
 * OfflineProtection.verifyOfflineLicense returns. Any exception finishes the activity before
 * setContentView runs, so the activity is left empty.
 */
package com.cyvevel.oww.game2048;

import android.app.Activity;
import android.os.Bundle;

import com.cyvevel.oww.game2048.nativeui.Game2048NativeAppView;
import com.cyvevel.oww.protection.OfflineProtection;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            OfflineProtection.verifyOfflineLicense(this);
        } catch (Exception e) {
            finish();
            return;
        }
        setContentView(new Game2048NativeAppView(this));
    }
}
