package com.veltanex.app;

import static org.junit.Assert.*;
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

        assertFalse(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.veltanexVolumeKey('up')"));
        assertFalse(key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));

        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.veltanexVolumeKey('down')"));
        assertTrue(key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private static boolean key(MainActivity app, int action, int code) {
        KeyEvent event = new KeyEvent(action, code);
        boolean consumed = action == KeyEvent.ACTION_DOWN ? app.onKeyDown(code, event) : app.onKeyUp(code, event);
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }
}
