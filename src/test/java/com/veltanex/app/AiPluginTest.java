package com.veltanex.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AiPluginTest {

    private static JSONObject rewrite(MainActivity app, String key, String text) throws Exception {
        return Launch.call(app, "VeltanexAI", "rewrite", new JSONObject().put("apiKey", key).put("text", text));
    }

    @Test
    public void rewriteResolvesTheScriptWithPauseMarks() throws Exception {
        JSONObject data = rewrite(Launch.start(false), "sk-ant-test", "Sale today. Two for one!").getJSONObject("data");
        assertEquals("Sale today. // Two for one! //", data.getString("script"));
        assertEquals("claude-opus-5", data.getString("model"));
    }

    @Test
    public void rewriteRejectsMissingInputABadKeyAndNoServer() throws Exception {
        MainActivity app = Launch.start(false);
        assertEquals("bad-key", error(rewrite(app, "wrong", "Hi.")));
        String url = System.getProperty("anthropic.baseUrl");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("anthropic.baseUrl", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            assertEquals("no-key", error(rewrite(app, " ", "Hi.")));
            assertEquals("no-text", error(rewrite(app, "sk-ant-test", "")));
            assertEquals("offline", error(rewrite(app, "sk-ant-test", "Hi.")));
        } finally {
            System.setProperty("anthropic.baseUrl", url);
        }
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }
}
