package com.obrilia.app.wordgame.http;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

/**
 * 单词游戏侧的 HTTP 封装，走 OkGo。
 */
public final class WordGameHttpUtil {

    /** The word API host; the system property obrilia.word.host points it elsewhere (tests, tries). */
    private static final String API_BASE = System.getProperty("obrilia.word.host", "https://www3.wordapp.example/api");

    private WordGameHttpUtil() {
    }

    /**
     * Cancels every pending request carrying this tag; each method below tags its request for
     * this.
     */
    public static void cancel(String tag) {
        OkGo.getInstance().cancelTag(tag);
    }

    /**
     * GET {@code /categories?scope=word}，获取单词分类。
     */
    public static void getWordCategories(String tag, UxaApiCallback callback) {
        GetRequest request = OkGo.<String>get(API_BASE + "/categories").tag(tag);
        request.params("scope", "word");
        request.execute(callback);
    }

    /**
     * GET {@code /word-game/words}，按分类获取单词列表。
     *
     * @param tag        请求标签
     * @param categoryId 分类 id；为 null 时不带该参数
     * @param membership 是否会员，对应请求参数 {@code membership=1/0}
     * @param callback   回调
     */
    public static void getWords(String tag, Integer categoryId, boolean membership, UxaApiCallback callback) {
        GetRequest request = OkGo.<String>get(API_BASE + "/word-game/words").tag(tag);
        // A null category leaves the parameter out entirely rather than sending an empty value.
        if (categoryId != null) {
            request.params("categoryId", categoryId.intValue());
        }
        // Sent as the string "1" or "0", not as a boolean.
        request.params("membership", membership ? "1" : "0");
        request.execute(callback);
    }

    /**
     * GET {@code /word-game/letters}。
     */
    public static void getGameConfig(String tag, UxaApiCallback callback) {
        GetRequest request = OkGo.<String>get(API_BASE + "/word-game/letters").tag(tag);
        request.execute(callback);
    }

    /**
     * GET {@code /settings/about}，获取关于页信息。
     */
    public static void getSettingsAbout(String tag, UxaApiCallback callback) {
        GetRequest request = OkGo.<String>get(API_BASE + "/settings/about").tag(tag);
        request.execute(callback);
    }

    /**
     * POST {@code /word-game/words/{id}/open}，记录一次词卡打开，固定带 {@code membership=0}。
     * wordId 不大于 0 时不发请求。
     */
    public static void recordWordOpen(String tag, int wordId, UxaApiCallback callback) {
        // An id of zero or below sends nothing, and the callback is never invoked.
        if (wordId <= 0) {
            return;
        }
        // membership goes in the URL query, not as a form parameter.
        PostRequest request = OkGo.<String>post(API_BASE + "/word-game/words/" + wordId + "/open?membership=0").tag(tag);
        request.execute(callback);
    }
}
