/*
 * Bridges the web layer to the floating teleprompter overlay and the recorder screen. It checks
 * and requests the draw-over-other-apps permission, then starts or stops OverlayService through
 * intents carrying action strings, passing the script and display settings as extras. record
 * launches RecorderActivity with similar extras. start needs the permission and sends the app to
 * the background once the service has been started.
 */
package com.veltanex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VeltanexOverlay")
public class OverlayPlugin extends Plugin {

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(getContext());
    }

    @PluginMethod
    public void check(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", canDrawOverlays());
        // Read from a static flag on OverlayService, so it reflects that service's own state.
        ret.put("running", OverlayService.running);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Already granted resolves at once without opening settings.
        if (canDrawOverlays()) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // Opens the system overlay-permission screen for this app's package; the answer comes back
        // through permissionResult.
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName())
        );
        startActivityForResult(call, intent, "permissionResult");
    }

    @ActivityCallback
    private void permissionResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        ret.put("granted", canDrawOverlays());
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!canDrawOverlays()) {
            call.reject("no-permission");
            return;
        }
        String text = call.getString("text", "");
        String title = call.getString("title", "Veltanex");
        int wpm = call.getInt("wpm", 150);
        int size = call.getInt("size", 22);
        // Defaults differ from record: text size 22 here against 20 there, and opacity is sent
        // only to the overlay.
        int opacity = call.getInt("opacity", 1);

        Intent svc = new Intent(getContext(), OverlayService.class)
            .setAction("com.veltanex.app.OVERLAY_START")
            .putExtra("text", text)
            .putExtra("title", title)
            .putExtra("wpm", wpm)
            .putExtra("size", size)
            .putExtra("opacity", opacity);
        // From Android 8 (API 26) the service is started with startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(svc);
        } else {
            getContext().startService(svc);
        }

        // Move the app's task to the background.
        Activity activity = getActivity();
        // Sending the task back lets the overlay sit above whatever app comes to the front; with
        // no activity the service has still been started.
        if (activity != null) activity.moveTaskToBack(true);

        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    // Launch the recorder. The script is passed as native intent extras
    // (not JS-interpolated).
    @PluginMethod
    public void record(PluginCall call) {
        String text = call.getString("text", "");
        String title = call.getString("title", "Veltanex");
        int wpm = call.getInt("wpm", 150);
        int size = call.getInt("size", 20);

        // Runs in a new task, and the call resolves as soon as the activity is launched, not when
        // recording ends.
        Intent live = new Intent(getContext(), RecorderActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("text", text)
            .putExtra("title", title)
            .putExtra("wpm", wpm)
            .putExtra("size", size);
        getContext().startActivity(live);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent svc = new Intent(getContext(), OverlayService.class)
            .setAction("com.veltanex.app.OVERLAY_STOP");
        // The stop goes out as an intent with the stop action rather than through stopService,
        // leaving OverlayService to act on that action.
        getContext().startService(svc);
        call.resolve();
    }
}
