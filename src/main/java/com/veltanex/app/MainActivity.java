package com.veltanex.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Whether the active WebView prompt currently wants the volume keys.
    // Updated only after the WebView reports back.
    private boolean promptWantsKeys = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge from the
        // registered list.
        registerPlugin(OverlayPlugin.class);
        registerPlugin(AiPlugin.class);
        registerPlugin(VoicePlugin.class);
        registerPlugin(LicensePlugin.class);
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * On a volume key-down, pass the key to the WebView (window.veltanexVolumeKey)
     * and remember whether it asked for the keys; if it did on the previous
     * press, consume this key and the matching key-up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            final String dir = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? "up" : "down";
            final WebView wv =
                (getBridge() != null) ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.post(new Runnable() {
                    @Override public void run() {
                        // dir is only ever "up" or "down", so the script text is fixed. If
                        // window.veltanexVolumeKey is absent the expression returns false.
                        wv.evaluateJavascript(
                            "window.veltanexVolumeKey ? window.veltanexVolumeKey('" + dir + "') : false",
                            new ValueCallback<String>() {
                                @Override public void onReceiveValue(String value) {
                                    // The result arrives JSON-encoded. Only a boolean true reads
                                    // as "true"; anything else, including null, clears the flag.
                                    promptWantsKeys = "true".equals(value);
                                }
                            });
                    }
                });
                // Uses the value reported for an earlier key; the callback above
                // updates it asynchronously.
                if (promptWantsKeys) return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallow the volume key-up while the prompt wants the keys.
        if (promptWantsKeys &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // The flag may have changed since the matching key-down. This decision uses its
            // current value, regardless of how the key-down was handled.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
