/*
 * Rewrites a script for reading aloud by sending it, with a fixed system prompt and a style
 * instruction, to the Anthropic Messages API and returning the joined text of the reply. rewrite
 * checks its inputs on the calling thread, then queues the request on a single background thread,
 * so requests run one at a time in the order received. styleLine builds the instruction placed
 * ahead of the script, and streamText with appendText flattens the reply's content blocks into one
 * string. Each outcome ends the plugin call once, by resolve or by a reject code that names the
 * kind of failure.
 */
package com.veltanex.app;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.errors.AnthropicIoException;
import com.anthropic.errors.AnthropicServiceException;
import com.anthropic.errors.RateLimitException;
import com.anthropic.errors.UnauthorizedException;
import com.anthropic.models.messages.ContentBlock;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.TextBlock;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Native AI bridge, exposed as the "VeltanexAI" plugin. Rewrites a teleprompter
 * script through the Anthropic Java SDK on a background thread.
 */
@CapacitorPlugin(name = "VeltanexAI")
public class AiPlugin extends Plugin {

    /**
     * Sent as the model for every request and echoed back to the caller in the "model" field of
     * the result.
     */
    private static final String MODEL = "claude-opus-5";
    /**
     * Passed as the system prompt of every request; the per-call style line and the script go in
     * the user message instead.
     */
    private static final String SYSTEM =
      "Ikaw ay isang script doctor para sa mga Filipino content creator at live seller. " +
      "Ginagawa mong madaling basahin nang malakas ang mga script — para sa teleprompter.\n\n" +
      "MGA PATAKARAN:\n" +
      "1. Panatilihin ang wika ng user. Kung Taglish ang sinulat nila, Taglish ang isauli mo " +
      "— huwag mong gawing puro Ingles o puro Tagalog. Kung puro Tagalog, panatilihing Tagalog.\n" +
      "2. Panatilihin ang boses nila. Ito ay pag-aayos, hindi pagpapalit ng personalidad.\n" +
      "3. HUWAG mag-imbento ng anumang detalye: presyo, sukat, sangkap, garantiya, testimonial, " +
      "petsa, o pangalan. Kung wala sa orihinal, wala rin sa isasauli mo.\n" +
      "4. Isulat para sa bibig, hindi para sa mata. Maiikling pangungusap. Salitang binibigkas talaga.\n" +
      "5. Maglagay ng // sa mga puntong dapat huminga o huminto ang nagsasalita.\n" +
      "6. Balutin ng ** ** ang 2 hanggang 5 pinakamahalagang salita o parirala para madiin ang mga ito.\n" +
      "7. Panatilihin ang mga bagong veltanex (paragraph breaks) kung saan may bagong ideya.\n\n" +
      "OUTPUT: Ang bagong script LAMANG. Walang paliwanag, walang paunang salita, " +
      "walang \"Narito ang...\", walang markdown heading, walang quotation marks sa paligid. " +
      "Ang unang character ng sagot mo ay unang character na ng script.";

    /**
     * One worker thread shared by all calls on this plugin instance, so a second rewrite waits
     * until the first has finished.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    /**
     * Yields the block's text part when present and nothing otherwise, so flatMap drops non-text
     * blocks from the reply.
     */
    private static Stream<TextBlock> streamText(ContentBlock b) {
        return b.text().isPresent()
            ? Stream.of(b.text().get())
            : Stream.empty();
    }

    private static void appendText(StringBuilder sb, TextBlock block) {
        sb.append(block.text());
    }

    /**
     * Picks one of five fixed instructions; null and any unrecognised style both get the default
     * sentence. A positive targetSeconds appends a length hint with words = round(targetSeconds /
     * 60 × wpm): 30 seconds at 150 wpm gives 0.5 × 150 = 75 words. Zero or negative targetSeconds
     * adds no hint.
     */
    private static String styleLine(String style, int targetSeconds, int wpm) {
        if (style == null) style = "natural";
        String s;
        switch (style) {
            case "hook":     s = "Palakasin ang unang 2 veltanex para hindi mag-scroll ang manonood, tapos ituloy ang natitirang script nang halos hindi ginagalaw."; break;
            case "shorter":  s = "Paikliin ang script habang buo pa rin ang mensahe. Tanggalin ang mga paulit-ulit at ang mga salitang walang dagdag na kahulugan."; break;
            case "clean":    s = "Ayusin lang ang grammar at ang mga nauutal na parirala. Panatilihin ang halos lahat ng orihinal na salita."; break;
            case "live":     s = "Gawin itong pang-Facebook Live selling: mainit, kausap ang manonood, may tanong sa kanila, at may malinaw na paanyaya sa dulo. Huwag itong gawing hard sell."; break;
            default:         s = "Gawin itong natural at parang tunay na sinasabi ng tao, hindi binabasa."; break;
        }
        if (targetSeconds > 0) {
            int words = Math.round((targetSeconds / 60.0f) * wpm);
            s += " Dapat kasya sa humigit-kumulang " + targetSeconds + " segundo kapag binigkas — mga " + words + " salita.";
        }
        return s;
    }

    @PluginMethod
    public void rewrite(PluginCall call) {
        final String apiKey = call.getString("apiKey", "");
        final String text = call.getString("text", "");
        final String style = call.getString("style", "natural");
        final int targetSeconds = call.getInt("targetSeconds", 0);
        final int wpm = call.getInt("wpm", 150);

        // A missing or blank key or text is rejected here, before anything is queued; the key is
        // trimmed later, while the text is sent as given.
        if (apiKey == null || apiKey.trim().isEmpty()) { call.reject("no-key"); return; }
        if (text == null || text.trim().isEmpty()) { call.reject("no-text"); return; }

        pool.execute(() -> {
            try {
                // A fresh client per request; fromEnv reads environment settings and the apiKey
                // set after it supplies the key.
                AnthropicClient client = AnthropicOkHttpClient.builder().fromEnv().apiKey(apiKey.trim()).build();

                String user = styleLine(style, targetSeconds, wpm) + "\n\n" + "Ito ang script na aayusin:\n\n" + text;

                MessageCreateParams params = MessageCreateParams.builder()
                    .model(MODEL)
                    .maxTokens(16000L)
                    .system(SYSTEM)
                    .addUserMessage(user)
                    .build();

                Message msg = client.messages().create(params);
                StringBuilder sb = new StringBuilder();
                // Concatenates every text block in order with no separator; a reply with no text,
                // or only whitespace, ends as "empty".
                msg.content().stream()
                    .flatMap(AiPlugin::streamText)
                    .forEach(block -> appendText(sb, block));
                String script = sb.toString().trim();
                if (script.isEmpty()) { call.reject("empty"); return; }

                JSObject ret = new JSObject();
                ret.put("script", script);
                ret.put("model", MODEL);
                call.resolve(ret);
            } catch (UnauthorizedException e) {
                call.reject("bad-key");
            } catch (RateLimitException e) {
                call.reject("rate-limit");
            } catch (AnthropicIoException e) {
                call.reject("offline");
            } catch (AnthropicServiceException e) {
                call.reject("api-error:" + e.getMessage());
            } catch (Throwable e) {
                call.reject("failed:" + e.getMessage());
            }
        });
    }
}
