/*
 * Stand-in for the word-game ("UXA") API server and its media CDN, which cannot be had here.
 * A plain JDK HTTP server on 127.0.0.1 (port from obrilia.word.port, default 18481) that answers the
 * calls of WordGameHttpUtil under /api in the envelope {success, code, message, data} and serves
 * generated media under /media/. Its state comes from stubs/stub/word/words.json (path overridable with
 * obrilia.word.data): categories, words (with a membersOnly flag), the letter library and the theme.
 * Replies are computed from that state: a members-only word is "locked" unless the request says
 * membership=1, and locked words carry none of the playable fields; opens are counted per word.
 * The app reaches it through -Dobrilia.word.host=http://127.0.0.1:18481/api and
 * -Dobrilia.word.media=http://127.0.0.1:18481/media/ (set in surefire's argLine).
 * Media: *.png is a small solid-colour image, *.wav a short quiet tone; anything else is 404.
 */
package stub.word;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class WordApiStubServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(6);
    private final JSONObject mData;
    private final String mMediaPrefix;
    private final Map<Integer, Integer> mOpenCounts = new ConcurrentHashMap<>();
    private final Map<String, Long> mReplyDelays = new ConcurrentHashMap<>();

    private WordApiStubServer(int port, JSONObject data, String mediaPrefix) throws IOException {
        mData = data;
        mMediaPrefix = mediaPrefix;
        mServer = bind(port);
        mServer.createContext("/api/", this::handleApi);
        mServer.createContext("/media/", this::handleMedia);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Another test run on this machine may hold the port for a while: waits up to about 60 s for it. */
    private static HttpServer bind(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (java.net.BindException e) {
                if (attempt >= 300) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** Fresh state from the data file; port from obrilia.word.port. */
    public static WordApiStubServer start() {
        int port = Integer.getInteger("obrilia.word.port", 18481);
        String media = System.getProperty("obrilia.word.media", "http://127.0.0.1:" + port + "/media/");
        String file = System.getProperty("obrilia.word.data", "stubs/stub/word/words.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            return new WordApiStubServer(port, JSON.parseObject(text), media);
        } catch (IOException e) {
            throw new IllegalStateException("word API stand-in cannot start: " + e, e);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** How many times the app recorded an open of this word. */
    public int openCount(int wordId) {
        Integer count = mOpenCounts.get(wordId);
        return count == null ? 0 : count;
    }

    /** Holds every later reply to this API path (e.g. "/categories") back by the given time. */
    public void setReplyDelay(String path, long millis) {
        mReplyDelays.put(path, millis);
    }

    public static void main(String[] args) throws InterruptedException {
        WordApiStubServer server = start();
        System.out.println("word API stand-in on 127.0.0.1:" + server.mServer.getAddress().getPort());
        Thread.currentThread().join();
    }

    // ---- API ----

    private void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api".length());
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        Long delay = mReplyDelays.get(path);
        if (delay != null && delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        JSONObject reply;
        if ("GET".equals(method) && "/categories".equals(path)) {
            reply = ok(categories(query.get("scope")));
        } else if ("GET".equals(method) && "/word-game/words".equals(path)) {
            reply = ok(words("1".equals(query.get("membership")), query.get("categoryId")));
        } else if ("GET".equals(method) && "/word-game/letters".equals(path)) {
            reply = ok(letterLibrary());
        } else if ("GET".equals(method) && "/settings/about".equals(path)) {
            reply = ok(mData.getJSONObject("settings"));
        } else if ("POST".equals(method) && path.matches("/word-game/words/\\d+/open")) {
            int id = Integer.parseInt(path.split("/")[3]);
            if (findWord(id) == null) {
                reply = fail("404", "word not found");
            } else {
                mOpenCounts.merge(id, 1, Integer::sum);
                JSONObject data = new JSONObject();
                data.put("id", id);
                data.put("playCount", openCount(id));
                reply = ok(data);
            }
        } else {
            send(ex, 404, "application/json", fail("404", "no such API").toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray categories(String scope) {
        JSONArray result = new JSONArray();
        for (Object item : mData.getJSONArray("categories")) {
            JSONObject category = (JSONObject) item;
            if (scope == null || scope.equals(category.getString("scope"))) result.add(category);
        }
        return result;
    }

    private JSONObject words(boolean member, String categoryId) {
        JSONArray list = new JSONArray();
        for (Object item : mData.getJSONArray("words")) {
            JSONObject source = (JSONObject) item;
            int id = source.getIntValue("id");
            if (categoryId != null && !categoryId.equals(source.getString("categoryId"))) continue;
            boolean locked = source.getBooleanValue("membersOnly") && !member;
            JSONObject word = new JSONObject(true);
            word.put("id", id);
            word.put("categoryId", source.get("categoryId"));
            word.put("word", source.getString("word"));
            word.put("enabled", true);
            word.put("locked", locked);
            word.put("sortOrder", source.get("sortOrder"));
            word.put("playCount", openCount(id));
            word.put("thumbnailUrl", mMediaPrefix + "words/" + id + "_thumb.png");
            if (!locked) {
                word.put("wordAudioUrl", mMediaPrefix + "words/" + id + ".wav");
                word.put("completedAnimalImageUrl", mMediaPrefix + "words/" + id + "_done.png");
                word.put("finalDogScalePercent", source.containsKey("finalDogScalePercent")
                        ? source.get("finalDogScalePercent") : 100);
                JSONArray sounds = new JSONArray();
                String english = source.getString("word").split(" ")[0];
                for (char c : english.replaceAll("[^a-zA-Z]", "").toUpperCase(Locale.US).toCharArray()) {
                    JSONObject sound = new JSONObject(true);
                    sound.put("letter", String.valueOf(c));
                    sound.put("dragPronunciationId", c + "-drag");
                    sound.put("endPronunciationId", c + "-end");
                    sounds.add(sound);
                }
                word.put("letterSounds", sounds);
            }
            list.add(word);
        }
        JSONObject data = new JSONObject();
        data.put("words", list);
        return data;
    }

    private JSONObject letterLibrary() {
        JSONObject lib = mData.getJSONObject("library");
        JSONObject data = new JSONObject(true);
        data.put("backgroundImageUrl", mMediaPrefix + lib.getString("backgroundImage"));
        data.put("introAnimalAnimationUrl", mMediaPrefix + lib.getString("introAnimalAnimation"));
        data.put("monsterAudioUrl", mMediaPrefix + lib.getString("monsterAudio"));
        data.put("starExplosionAudioUrl", mMediaPrefix + lib.getString("starExplosionAudio"));
        for (String key : new String[]{"letterGap", "finalImageHeight", "replayButtonBackgroundColor",
                "replayButtonTextColor"}) {
            data.put(key, lib.get(key));
        }
        JSONArray letters = new JSONArray();
        for (char c : lib.getString("letters").toCharArray()) {
            String l = String.valueOf(c).toLowerCase(Locale.US);
            JSONObject letter = new JSONObject(true);
            letter.put("letter", String.valueOf(c));
            letter.put("baseImageUrl", mMediaPrefix + "letters/" + l + "_base.png");
            letter.put("overlayImageUrl", mMediaPrefix + "letters/" + l + "_overlay.png");
            letter.put("dragGifUrl", mMediaPrefix + "letters/" + l + "_drag.png");
            letter.put("writingZone", "middle");
            letter.put("letterWidth", lib.get("letterWidth"));
            letter.put("letterHeightPercent", lib.get("letterHeightPercent"));
            letter.put("yOffset", lib.get("yOffset"));
            letter.put("dragPronunciations", pronunciations(c + "-drag", l, "letters/" + l + "_drag.wav"));
            letter.put("endPronunciations", pronunciations(c + "-end", l, "letters/" + l + "_end.wav"));
            letters.add(letter);
        }
        data.put("letters", letters);
        return data;
    }

    private JSONArray pronunciations(String id, String name, String audio) {
        JSONObject item = new JSONObject(true);
        item.put("id", id);
        item.put("name", name);
        item.put("audioUrl", mMediaPrefix + audio);
        JSONArray array = new JSONArray();
        array.add(item);
        return array;
    }

    private JSONObject findWord(int id) {
        for (Object item : mData.getJSONArray("words")) {
            if (((JSONObject) item).getIntValue("id") == id) return (JSONObject) item;
        }
        return null;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("success", true);
        reply.put("code", 0);
        reply.put("message", "ok");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(String code, String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("success", false);
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", null);
        return reply;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    // ---- media ----

    private void handleMedia(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        if (name.endsWith(".png")) {
            boolean wide = name.startsWith("stage/") || name.endsWith("_done.png");
            send(ex, 200, "image/png", png(wide ? 96 : 48, wide ? 64 : 48, colourOf(name)));
        } else if (name.endsWith(".wav")) {
            send(ex, 200, "audio/wav", wav(220 + Math.abs(name.hashCode() % 440)));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Slots (…_base) are pale grey; every other image gets a steady mid-tone colour from its name. */
    private static int colourOf(String name) {
        if (name.endsWith("_base.png")) return 0xDDDDDD;
        int h = name.hashCode();
        return (0x40 + (h & 0x7F)) << 16 | (0x40 + ((h >> 8) & 0x7F)) << 8 | (0x40 + ((h >> 16) & 0x7F));
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(width);
        d.writeInt(height);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }

    /** 0.25 s of a quiet sine tone, 8 kHz 16-bit mono. */
    private static byte[] wav(int hz) throws IOException {
        int rate = 8000;
        int samples = rate / 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 36 + samples * 2, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, rate, 4);
        writeLe(out, rate * 2, 4);
        writeLe(out, 2, 2);
        writeLe(out, 16, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeLe(out, (int) (3000 * Math.sin(2 * Math.PI * hz * i / rate)), 2);
        }
        return out.toByteArray();
    }

    private static void writeLe(OutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i) & 0xFF);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
