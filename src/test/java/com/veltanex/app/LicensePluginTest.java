package com.veltanex.app;

import static org.junit.Assert.*;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensePluginTest {

    private static JSONObject info(MainActivity app, String androidId) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return Launch.call(app, "VeltanexLicense", "info", new JSONObject()).getJSONObject("data");
    }

    @Test
    public void infoShowsTheDeviceCodeOfThisDevice() throws Exception {
        MainActivity app = Launch.start(false);
        JSONObject first = info(app, "a1b2c3d4e5f60789");
        String device = first.getString("device");
        assertTrue(device, device.matches("[2-9A-HJ-NP-Z]{8}"));
        assertEquals(device.substring(0, 4) + "-" + device.substring(4), first.getString("pretty"));
        assertNotEquals(device, info(app, "0f9e8d7c6b5a4321").getString("device"));
    }

    @Test
    public void verifyRefusesWrongAndMalformedCodes() throws Exception {
        MainActivity app = Launch.start(false);
        for (String code : new String[] { "2222222222", "abcd-efgh-22", "ABCD", "" }) {
            JSONObject reply = Launch.call(app, "VeltanexLicense", "verify", new JSONObject().put("code", code));
            assertFalse(code, reply.getJSONObject("data").getBoolean("valid"));
        }
    }
}
