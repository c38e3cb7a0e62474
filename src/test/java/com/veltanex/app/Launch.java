package com.veltanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start under Robolectric: posts each line of the file -Dcalls names to the bridge as the
 * page does, prints each reply, and plays the device's part. Run: mvn test -Dtest=Launch -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    static Activity started;
    private static int ids;

    @Test
    public void run() throws Exception {
        MainActivity app = start(Boolean.getBoolean("grant"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) System.out.println(post(app, line));
        }
    }

    static MainActivity start(boolean grant) throws Exception {
        services.clear();
        OverlayService.running = false; // as in a new process
        if (System.getProperty("anthropic.baseUrl") == null) System.setProperty("anthropic.baseUrl", AnthropicStandIn.start());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowSettings.setCanDrawOverlays(grant);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a plugin method as the page does; returns the reply. */
    static JSONObject call(MainActivity app, String plugin, String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", "t" + ++ids)
            .put("pluginId", plugin).put("methodName", method).put("options", options);
        return new JSONObject(post(app, message.toString()));
    }

    /** Posts a message as the page does and waits for its reply, doing the device's part meanwhile. */
    static String post(MainActivity app, String message) throws Exception {
        ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message);
        String callbackId = new JSONObject(message).getString("callbackId");
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            device(app);
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + callbackId);
    }

    @SuppressWarnings("unchecked")
    private static void device(MainActivity app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create());
            service.withIntent(intent).startCommand(0, 1);
            System.out.println("service started: " + intent.getAction());
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                System.out.println("service stopped itself and is destroyed");
            }
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            intent = next.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("asked for " + intent.getExtras());
            } else if (next.requestCode >= 0) {
                System.out.println("opened " + intent + "; back to the app");
                shadowOf(app).receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else {
                started = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
                System.out.println("created " + intent + " " + intent.getExtras());
            }
        }
    }
}
