/*
 * A stand-in for Anthropic's Messages API, whose server and model cannot be had here. A key not
 * beginning "sk-ant-" gets 401; else the reply is the script after the lead-in line of the last
 * user message, with a "//" pause mark after each sentence.
 */
package com.veltanex.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AnthropicStandIn {

    /** Starts it at a free port and returns its base URL. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/messages", AnthropicStandIn::messages);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void messages(HttpExchange exchange) throws IOException {
        // The key comes as x-api-key, or as the bearer token that this SDK version sends.
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (key == null) key = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        String reply = "{\"type\":\"error\",\"error\":{\"type\":\"authentication_error\",\"message\":\"invalid x-api-key\"}}";
        boolean valid = key.startsWith("sk-ant-");
        if (valid) {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray messages = request.getJSONArray("messages");
                String user = "";
                for (int i = 0; i < messages.length(); i++) {
                    if ("user".equals(messages.getJSONObject(i).getString("role"))) user = messages.getJSONObject(i).getString("content");
                }
                // Instruction, lead-in line, then the script, which may hold blank lines itself.
                String[] parts = user.split("\n\n", 3);
                String script = parts[parts.length - 1].trim().replaceAll("([.!?]+)(\\s+|$)", "$1 //$2");
                reply = new JSONObject().put("id", "msg_standin").put("type", "message").put("role", "assistant")
                    .put("model", request.getString("model")).put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", script)))
                    .put("usage", new JSONObject().put("input_tokens", user.length() / 4).put("output_tokens", script.length() / 4))
                    .toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(valid ? 200 : 401, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
