/*
 * Derives a short per-device code from the Android ID and checks an entered unlock key against a
 * value computed from that code and a fixed secret. Both come from hashing a string with SHA-256
 * and mapping the first bytes onto a 32-symbol alphabet. info shows the device code, and verify
 * recomputes the expected key on each call, so nothing is stored between calls.
 */
package com.veltanex.app;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Native activation bridge, exposed as the "VeltanexLicense" plugin:
 *
 *   device code  = encode(SHA256(ANDROID_ID + "|veltanex-device"))   → 8 chars
 *   expected key = encode(SHA256(deviceCode + "|" + SECRET))      → 10 chars
 *
 * where encode() maps the low 5 bits of each SHA-256 byte to the
 * "23456789ABCDEFGHJKLMNPQRSTUVWXYZ" alphabet (32 symbols).
 */
@CapacitorPlugin(name = "VeltanexLicense")
public class LicensePlugin extends Plugin {

    private static final String SECRET = "LICENSE_SECRET_PLACEHOLDER";
    private static final String ALPHA = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int DEVICE_LEN = 8;
    private static final int UNLOCK_LEN = 10;

    /** Map each byte of `b` (in order) to an alphabet char, taking the first `len`. */
    private static String encode(byte[] b, int len) {
        StringBuilder out = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // The low 5 bits give an index from 0 to 31, one per alphabet symbol; a byte 0xC7
            // gives 7, which is '9'. len must not exceed the 32 bytes of a SHA-256 digest.
            out.append(ALPHA.charAt(b[i] & 0xFF & 31));
        }
        return out.toString();
    }

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
    }

    /** ANDROID_ID, or a stable fallback. */
    private String rawDeviceId() {
        String id = null;
        try {
            id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        // A missing or blank ID, or a failed lookup, uses one fixed string, so every such device
        // gets the same device code.
        if (id == null || id.trim().isEmpty()) id = "veltanex-fallback-device";
        return id;
    }

    private String deviceCode() throws Exception {
        return encode(sha256(rawDeviceId() + "|veltanex-device"), DEVICE_LEN);
    }

    private String expectedUnlock(String device) throws Exception {
        return encode(sha256(device + "|" + SECRET), UNLOCK_LEN);
    }

    private static String tidy(String s) {
        if (s == null) return "";
        // Drops separators and other non-alphanumerics, then uppercases, so "abcd-efgh" becomes
        // "ABCDEFGH".
        return s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    @PluginMethod
    public void info(PluginCall call) {
        try {
            String code = deviceCode();
            // Splits the 8-character code 4-4 for display, e.g. "ABCDEFGH" gives "ABCD-EFGH"; the
            // unsplit code is returned too.
            String pretty = code.substring(0, 4) + "-" + code.substring(4);
            JSObject ret = new JSObject();
            ret.put("device", code);
            ret.put("pretty", pretty);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("device-failed");
        }
    }

    @PluginMethod
    public void verify(PluginCall call) {
        try {
            String entered = tidy(call.getString("code", ""));
            String expected = expectedUnlock(deviceCode());
            // A length mismatch fails at once; otherwise every character pair is XORed into diff,
            // so the loop runs the full length wherever the first mismatch is, and valid stays
            // true only when all pairs match.
            boolean valid = entered.length() == expected.length();
            if (valid) {
                int diff = 0;
                for (int i = 0; i < expected.length(); i++) {
                    diff |= entered.charAt(i) ^ expected.charAt(i);
                }
                valid = diff == 0;
            }
            JSObject ret = new JSObject();
            ret.put("valid", valid);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("verify-failed");
        }
    }
}
