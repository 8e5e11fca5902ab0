/*
 * Stand-in for the two online speech services the app calls (Fish TTS and MiMo TTS), which these
 * machines can't reach. It is not either service: it checks what the app's clients send and speaks
 * the requested text for real with espeak-ng (voice cmn), so the app can be run and tested on this
 * machine. Point the app at it with -Ddumiao.fish.url=http://127.0.0.1:PORT/v1/tts and
 * -Ddumiao.mimo.url=http://127.0.0.1:PORT/v1/chat/completions.
 *
 *   java stubs/TtsServer.java PORT KEY [402-MODELS]
 *
 * KEY is the one bearer key both endpoints accept. 402-MODELS is a comma-separated list of Fish
 * models that answer 402, as for an unpaid account; by default the paid models of OnlineTts.MODELS.
 * Needs espeak-ng and lame on the PATH.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class TtsServer {
    // 与 OnlineTts.MODELS / MODEL_PAID、MIMO_VOICES 对应
    static final List<String> FISH_MODELS = Arrays.asList("s3-pro-free", "s2.1-pro-free", "s3-pro", "s2.1-pro");
    static final List<String> MIMO_VOICES = Arrays.asList("冰糖", "茉莉", "苏打", "白桦");

    static String key;
    static List<String> unpaid = Arrays.asList("s3-pro", "s2.1-pro");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        key = args[1];
        if (args.length > 2) unpaid = Arrays.asList(args[2].split(","));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/tts", ex -> answer(ex, TtsServer::fish));
        server.createContext("/v1/chat/completions", ex -> answer(ex, TtsServer::mimo));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("TtsServer on 127.0.0.1:" + port + ", 402 for " + unpaid);
    }

    /** An error that becomes an HTTP status. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        byte[] handle(HttpExchange ex, Map<String, Object> body) throws Exception;
    }

    static void answer(HttpExchange ex, Handler handler) throws IOException {
        int status = 200;
        byte[] out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Refused(405, "POST only");
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refused(401, "bad key");
            }
            Object body = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            if (!(body instanceof Map)) throw new Refused(400, "body is not a JSON object");
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) body;
            out = handler.handle(ex, map);
        } catch (Refused r) {
            status = r.status;
            out = ("{\"error\":\"" + r.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestURI() + " → " + status);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // Fish：header model，JSON text / format / reference_id / language → mp3
    static byte[] fish(HttpExchange ex, Map<String, Object> body) throws Exception {
        String model = ex.getRequestHeaders().getFirst("model");
        if (!FISH_MODELS.contains(model)) throw new Refused(400, "unknown model");
        if (unpaid.contains(model)) throw new Refused(402, "payment required");
        String text = string(body, "text");
        String voice = string(body, "reference_id");
        if (!"mp3".equals(body.get("format"))) throw new Refused(400, "format must be mp3");
        return mp3(speak(text, voice));
    }

    // MiMo：chat/completions，assistant 消息为要读的文字，audio.data 为 base64 wav
    static byte[] mimo(HttpExchange ex, Map<String, Object> body) throws Exception {
        String model = String.valueOf(body.get("model"));
        String text = null;
        String description = null;
        Object messages = body.get("messages");
        if (!(messages instanceof List)) throw new Refused(400, "no messages");
        for (Object m : (List<?>) messages) {
            if (!(m instanceof Map)) continue;
            Map<?, ?> msg = (Map<?, ?>) m;
            if ("assistant".equals(msg.get("role"))) text = String.valueOf(msg.get("content"));
            if ("user".equals(msg.get("role"))) description = String.valueOf(msg.get("content")).trim();
        }
        if (text == null || text.isEmpty()) throw new Refused(400, "no assistant text");
        Object audio = body.get("audio");
        String voice;
        if ("mimo-v2.5-tts".equals(model)) {
            voice = audio instanceof Map ? String.valueOf(((Map<?, ?>) audio).get("voice")) : "";
            if (!MIMO_VOICES.contains(voice)) throw new Refused(400, "unknown voice");
        } else if ("mimo-v2.5-tts-voicedesign".equals(model)) {
            if (description == null || description.isEmpty()) throw new Refused(400, "no voice description");
            voice = description;
        } else {
            throw new Refused(400, "unknown model");
        }
        String data = Base64.getEncoder().encodeToString(speak(text, voice));
        return ("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"audio\":{\"data\":\"" + data + "\"}}}]}")
                .getBytes(StandardCharsets.UTF_8);
    }

    static String string(Map<String, Object> body, String name) throws Refused {
        Object v = body.get(name);
        if (!(v instanceof String) || ((String) v).trim().isEmpty()) throw new Refused(400, "empty " + name);
        return (String) v;
    }

    // espeak-ng 说出文字，音高由音色名决定 → wav
    static byte[] speak(String text, String voice) throws Exception {
        int pitch = 20 + Math.floorMod(voice.hashCode(), 60);
        Path wav = Files.createTempFile("tts", ".wav");
        try {
            run("espeak-ng", "-v", "cmn", "-p", String.valueOf(pitch), "-w", wav.toString(), text);
            return Files.readAllBytes(wav);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    static byte[] mp3(byte[] wavBytes) throws Exception {
        Path wav = Files.createTempFile("tts", ".wav");
        Path mp3 = Files.createTempFile("tts", ".mp3");
        try {
            Files.write(wav, wavBytes);
            run("lame", "--quiet", wav.toString(), mp3.toString());
            return Files.readAllBytes(mp3);
        } finally {
            Files.deleteIfExists(wav);
            Files.deleteIfExists(mp3);
        }
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException(command[0] + " failed");
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() throws Refused {
            skip();
            if (i >= s.length()) throw new Refused(400, "bad JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (peek('}')) return map;
                do {
                    skip();
                    Object name = value();
                    if (!(name instanceof String)) throw new Refused(400, "bad JSON");
                    skip();
                    expect(':');
                    map.put((String) name, value());
                    skip();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    skip();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return text();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            if (word.equals("null")) return null;
            try {
                return Double.valueOf(word);
            } catch (NumberFormatException e) {
                throw new Refused(400, "bad JSON");
            }
        }

        String text() throws Refused {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new Refused(400, "bad JSON");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
            throw new Refused(400, "bad JSON");
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) throws Refused {
            if (!peek(c)) throw new Refused(400, "bad JSON");
        }
    }
}
