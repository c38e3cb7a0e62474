package com.veltanex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OverlayPluginTest {

    private static final String TEXT = "Sale today.\nTwo for one!\n".repeat(30);

    private static JSONObject overlay(MainActivity app, String method) throws Exception {
        JSONObject script = new JSONObject().put("text", TEXT).put("title", "Live").put("wpm", 120).put("size", 30);
        return Launch.call(app, "VeltanexOverlay", method, script);
    }

    private static boolean data(JSONObject reply, String key) throws Exception {
        return reply.getJSONObject("data").getBoolean(key);
    }

    private static OverlayService service() {
        return (OverlayService) Launch.services.values().iterator().next().get();
    }

    private static String text(View group, int child) {
        return ((TextView) ((ViewGroup) group).getChildAt(child)).getText().toString();
    }

    @Test
    public void checkSaysWhetherGrantedAndRunning() throws Exception {
        JSONObject reply = overlay(Launch.start(false), "check");
        assertFalse(data(reply, "granted") || data(reply, "running"));
    }

    @Test
    public void requestPermissionOpensTheOverlaySettingsOnlyWhenNotGranted() throws Exception {
        MainActivity app = Launch.start(false);
        assertFalse(data(overlay(app, "requestPermission"), "granted"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.veltanex.app", opened.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(data(overlay(app, "requestPermission"), "granted"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startFloatsOneScrollingWindowOnlyWithPermission() throws Exception {
        MainActivity app = Launch.start(false);
        assertEquals("no-permission", overlay(app, "start").getJSONObject("error").getString("message"));
        assertTrue(Launch.services.isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(data(overlay(app, "start"), "started"));
        View first = service().window;
        overlay(app, "start");
        assertFalse(first.isAttachedToWindow());
        ViewGroup panel = service().window;
        assertTrue(panel.isAttachedToWindow());
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        assertTrue(shadowOf(app).isTaskMovedToBack());
        assertTrue(data(overlay(app, "check"), "running"));
        assertEquals("Live", text(panel, 0));
        assertEquals(TEXT, text(panel.getChildAt(1), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(panel.getChildAt(1).getScrollY() > 0);
    }

    @Test
    public void stopRemovesTheWindowAndStopsTheService() throws Exception {
        MainActivity app = Launch.start(true);
        overlay(app, "start");
        View panel = service().window;
        overlay(app, "stop");
        assertFalse(panel.isAttachedToWindow());
        assertTrue(Launch.services.isEmpty());
        assertFalse(data(overlay(app, "check"), "running"));
    }

    @Test
    public void recordOpensTheRecorderWhichRecordsOnceAllowed() throws Exception {
        overlay(Launch.start(false), "record");
        RecorderActivity recorder = (RecorderActivity) Launch.started;
        ViewGroup front = (ViewGroup) ((ViewGroup) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("Live", text(front, 0));
        assertEquals(TEXT, text(front.getChildAt(1), 0));
        String[] both = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        assertArrayEquals(both, shadowOf(recorder).getLastRequestedPermission().requestedPermissions);
        View button = front.getChildAt(2);
        button.performClick();
        assertNull(recorder.recorder);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        button.performClick();
        ShadowMediaRecorder recording = shadowOf(recorder.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        assertTrue(recording.getOutputPath().startsWith(recorder.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath()));
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
    }
}
