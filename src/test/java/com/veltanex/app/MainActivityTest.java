package com.veltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsAndKeepsTheScreenOn() throws Exception {
        MainActivity app = Launch.start(false);
        for (String plugin : new String[] { "VeltanexOverlay", "VeltanexAI", "VeltanexVoice", "VeltanexLicense" }) {
            assertNotNull(plugin, app.getBridge().getPlugin(plugin));
        }
        assertNotNull(app.getBridge().getWebView());
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void volumeKeysGoToThePromptAndAreConsumedOnceItAsks() throws Exception {
        MainActivity app = Launch.start(false);
        ShadowWebView webView = shadowOf(app.getBridge().getWebView());

        assertFalse(press(app, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("window.veltanexVolumeKey ? window.veltanexVolumeKey('up') : false", webView.getLastEvaluatedJavascript());
        assertFalse(app.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(press(app, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("window.veltanexVolumeKey ? window.veltanexVolumeKey('down') : false", webView.getLastEvaluatedJavascript());
        assertTrue(app.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));

        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(press(app, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private static boolean press(MainActivity app, int key) {
        boolean consumed = app.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }
}
