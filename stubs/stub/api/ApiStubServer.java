/*
 * Stand-in for the app's API server (the host behind CommonAppConfig.HOST), which cannot be had here.
 * A small HTTP server (com.sun.net.httpserver) on 127.0.0.1 that keeps real state in memory, loaded from
 * stub/api/seed.json: members and login tokens, SMS login codes (the code "sent" goes to this server's log),
 * review mode, video/article categories, collections with videos and subtitles, favourites and watch
 * history per member, notices with per-member read state, articles, business config, balance, income and
 * cash-out records, redeem codes and the app version. Every API reply is the envelope
 * {"code":1,"msg":"","data":...}; errors use another code and a message, and calls that need a login answer
 * HTTP 401 (code 401) without a known "token" header. Paths and parameters are the ones CommonHttpUtil sends.
 * A membership level is raised only by a redeem code or by a test's own call on this object
 * (setMemberLevel, addRedeemCode); nothing the app can send does it.
 *
 * Run: java -cp <classpath> stub.api.ApiStubServer   (port: -Dobrilia.api.port, default 18480)
 */
package stub.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class ApiStubServer {

    private static final String SEED_RESOURCE = "stub/api/seed.json";
    private static final String SEED_FILE = "stubs/stub/api/seed.json";
    private static final long SMS_TTL_SECONDS = 300;

    /** A business error: answered as {"code":code,"msg":msg}; code 401 also sets HTTP 401. */
    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Route {
        Object handle(Call call);
    }

    private final class Call {
        final Map<String, String> params;
        final Member member;
        final String token;

        Call(Map<String, String> params, Member member, String token) {
            this.params = params;
            this.member = member;
            this.token = token;
        }

        String str(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(str(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        Member needLogin() {
            if (member == null) throw new ApiError(401, "请先登录");
            return member;
        }
    }

    private static final class Member {
        int id;
        String mobile;
        String nickname;
        String invitationCode;
        int level;
        long expiredAt;
        long balanceCents;
        final Map<Integer, long[]> favorites = new LinkedHashMap<>(); // collectId -> {recordId, videoId, time}
        final Map<Integer, Map<Integer, Long>> history = new LinkedHashMap<>(); // collectId -> videoId -> time
        final Set<Integer> readNotices = new HashSet<>();
        final List<JSONObject> income = new ArrayList<>();
        final List<JSONObject> cashOuts = new ArrayList<>();
    }

    private final int port;
    private final String base;
    private final JSONObject seed;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Member> membersByMobile = new LinkedHashMap<>();
    private final Map<String, Member> membersByToken = new HashMap<>();
    private final Map<String, String[]> smsByKey = new HashMap<>(); // key -> {mobile, code, sentAtSeconds}
    private final Map<String, String> lastSmsByMobile = new HashMap<>();
    private final Map<String, int[]> redeemCodes = new HashMap<>(); // code -> {level, days, usedByMemberId}
    private final List<JSONObject> notices = new ArrayList<>();
    private final Map<Integer, JSONObject> collections = new LinkedHashMap<>();
    private boolean reviewMode;
    private final List<String> hiddenModules = new ArrayList<>();
    private int nextMemberId = 10001;
    private int nextRecordId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private ApiStubServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        this.seed = JSON.parseObject(readSeed());
        loadSeed();
        registerRoutes();
    }

    // ---------------------------------------------------------------- test-side API

    /** Starts a server with fresh state from the seed file, on the port of -Dobrilia.api.port. */
    public static ApiStubServer start() {
        ApiStubServer s = new ApiStubServer(Integer.getInteger("obrilia.api.port", 18480));
        // Another test run on this machine may hold the port for a while: wait up to about 90 s for it.
        for (int attempt = 0; s.server == null; attempt++) {
            try {
                s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), s.port), 0);
            } catch (IOException e) {
                if (!(e instanceof java.net.BindException) || attempt >= 450) {
                    throw new IllegalStateException("API stand-in cannot listen on 127.0.0.1:" + s.port, e);
                }
                if (attempt == 0) log("port " + s.port + " busy, waiting");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(ie);
                }
            }
        }
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::serve);
        s.server.start();
        log("listening on " + s.base);
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String lastSmsCode(String mobile) {
        return lastSmsByMobile.get(mobile);
    }

    /** Logs a member in (created if new) and returns {memberId, token}. */
    public synchronized String[] login(String mobile) {
        Member m = memberFor(mobile);
        return new String[]{String.valueOf(m.id), issueToken(m)};
    }

    public synchronized void setMemberLevel(String mobile, int level, long expiredAtSeconds) {
        Member m = memberFor(mobile);
        m.level = level;
        m.expiredAt = expiredAtSeconds;
    }

    public synchronized void addRedeemCode(String code, int level, int days) {
        redeemCodes.put(code, new int[]{level, days, 0});
    }

    public synchronized void setReviewMode(boolean review, String... modules) {
        reviewMode = review;
        hiddenModules.clear();
        for (String module : modules) hiddenModules.add(module);
    }

    public synchronized void addNotice(String title, String htmlContent) {
        int id = 1;
        for (JSONObject n : notices) id = Math.max(id, n.getIntValue("id") + 1);
        JSONObject n = new JSONObject();
        n.put("id", id);
        n.put("title", title);
        n.put("content", htmlContent);
        n.put("created_at", now());
        notices.add(n);
    }

    public synchronized void setBalance(String mobile, double balance) {
        memberFor(mobile).balanceCents = Math.round(balance * 100);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- state

    private static String readSeed() {
        try {
            String path = System.getProperty("obrilia.api.seed");
            if (path != null) return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            InputStream in = ApiStubServer.class.getClassLoader().getResourceAsStream(SEED_RESOURCE);
            if (in != null) {
                try (InputStream stream = in) {
                    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in seed file not found", e);
        }
    }

    private void loadSeed() {
        JSONObject review = seed.getJSONObject("review");
        reviewMode = review.getBooleanValue("enabled");
        hiddenModules.addAll(review.getJSONArray("hidden_modules").toJavaList(String.class));
        for (Object o : seed.getJSONArray("collections")) {
            JSONObject c = (JSONObject) o;
            collections.put(c.getIntValue("id"), c);
        }
        for (Object o : seed.getJSONArray("notices")) notices.add((JSONObject) ((JSONObject) o).clone());
        for (Object o : seed.getJSONArray("members")) {
            JSONObject s = (JSONObject) o;
            Member m = memberFor(s.getString("mobile"));
            if (s.containsKey("nickname")) m.nickname = s.getString("nickname");
            m.balanceCents = Math.round(s.getDoubleValue("balance") * 100);
            for (Object i : s.getJSONArray("income")) {
                JSONObject in = (JSONObject) i;
                JSONObject rec = new JSONObject();
                rec.put("id", nextRecordId++);
                rec.put("related", memberFor(in.getString("related_mobile")));
                rec.put("cents", Math.round(in.getDoubleValue("amount") * 100));
                rec.put("time", in.getLongValue("created_at"));
                m.income.add(0, rec);
            }
        }
    }

    private Member memberFor(String mobile) {
        Member m = membersByMobile.get(mobile);
        if (m == null) {
            m = new Member();
            m.id = nextMemberId++;
            m.mobile = mobile;
            m.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
            m.invitationCode = Integer.toString(m.id * 7919 + 100000, 36).toUpperCase(Locale.ROOT);
            membersByMobile.put(mobile, m);
        }
        return m;
    }

    private String issueToken(Member m) {
        String token = UUID.randomUUID().toString().replace("-", "");
        membersByToken.put(token, m);
        return token;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int effectiveLevel(Member m) {
        return m.level > 0 && (m.expiredAt <= 0 || m.expiredAt > now()) ? m.level : 0;
    }

    private static String levelName(int level) {
        switch (level) {
            case 1: return "普通会员";
            case 2: return "VIP会员";
            case 3: return "永久会员";
            default: return "注册用户";
        }
    }

    private static String money(long cents) {
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(seconds * 1000));
    }

    private String url(String name) {
        return base + "/media/" + name;
    }

    private JSONObject collection(int id) {
        JSONObject c = collections.get(id);
        if (c == null) throw new ApiError(0, "合集不存在");
        return c;
    }

    private static List<JSONObject> videos(JSONObject c) {
        return c.getJSONArray("videos").toJavaList(JSONObject.class);
    }

    private static JSONObject video(JSONObject c, int videoId) {
        for (JSONObject v : videos(c)) if (v.getIntValue("id") == videoId) return v;
        return null;
    }

    private static JSONObject paged(List<?> all, int page, int limit) {
        page = Math.max(1, page);
        limit = limit <= 0 ? 10 : Math.min(limit, 100);
        int from = Math.min(all.size(), (page - 1) * limit);
        JSONObject out = new JSONObject();
        out.put("data", new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit))));
        out.put("current_page", page);
        out.put("last_page", Math.max(1, (all.size() + limit - 1) / limit));
        out.put("per_page", limit);
        out.put("total", all.size());
        return out;
    }

    private static List<Integer> idList(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String part : csv.split(",")) {
            if (part.trim().isEmpty()) continue;
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(0, "参数错误");
            }
        }
        if (ids.isEmpty()) throw new ApiError(0, "参数错误");
        return ids;
    }

    private JSONObject userInfo(Member m) {
        JSONObject o = new JSONObject();
        int level = effectiveLevel(m);
        o.put("member_id", m.id);
        o.put("nickname", m.nickname);
        o.put("headimg", "");
        o.put("mobile", m.mobile);
        o.put("invitation_code", m.invitationCode);
        o.put("level", level);
        o.put("level_name", levelName(level));
        o.put("expired_at", level > 0 ? m.expiredAt : 0);
        return o;
    }

    private JSONObject recommend(JSONObject c) {
        JSONObject o = new JSONObject();
        o.put("id", c.getIntValue("id"));
        o.put("name", c.getString("name"));
        o.put("cover", url(c.getString("cover")));
        o.put("iv", c.getIntValue("iv"));
        List<JSONObject> vids = new ArrayList<>();
        for (JSONObject v : videos(c)) {
            JSONObject item = new JSONObject();
            item.put("video_id", v.getIntValue("id"));
            item.put("video_name", v.getString("name"));
            item.put("iv", v.getIntValue("iv"));
            vids.add(item);
        }
        o.put("video_count", vids.size());
        o.put("videos", vids);
        return o;
    }

    /** A favourite or history row (VideoHistoryItemBean shape). */
    private JSONObject collectRow(long recordId, JSONObject c, int videoId, long updatedAt,
                                  Map<Integer, Long> watched, String episodePrefix) {
        JSONObject o = new JSONObject();
        JSONObject v = video(c, videoId);
        o.put("id", recordId);
        o.put("collect_id", c.getIntValue("id"));
        o.put("video_id", videoId);
        o.put("iv", c.getIntValue("iv"));
        o.put("updated_at", updatedAt);
        o.put("collect_name", c.getString("name"));
        o.put("collect_cover", "/media/" + c.getString("cover"));
        o.put("video_count", String.valueOf(videos(c).size()));
        o.put("episode_text", v == null ? "" : episodePrefix + v.getString("name"));
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : watched.entrySet()) {
            JSONObject wv = video(c, e.getKey());
            if (wv == null) continue;
            JSONObject r = new JSONObject();
            r.put("video_id", e.getKey());
            r.put("video_name", wv.getString("name"));
            r.put("iv", wv.getIntValue("iv"));
            r.put("last_position", 0);
            r.put("position_text", "00:00");
            r.put("updated_at", e.getValue());
            rows.add(0, r);
        }
        o.put("videos", rows);
        return o;
    }

    private Object loginResult(Member m) {
        JSONObject o = userInfo(m);
        o.put("token", issueToken(m));
        return o;
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        routes.put("/api/app/review_mode", c -> {
            JSONObject o = new JSONObject();
            o.put("is_review_mode", reviewMode);
            o.put("hidden_modules", reviewMode ? new ArrayList<>(hiddenModules) : new ArrayList<>());
            return o;
        });
        routes.put("/api/app/business_config", c -> seed.getJSONObject("business_config"));
        routes.put("/api/app/version", c -> {
            String version = c.str("version");
            if (version.isEmpty()) throw new ApiError(0, "缺少版本号");
            JSONObject v = seed.getJSONObject("app_version");
            JSONObject o = new JSONObject();
            boolean newer = compareVersions(v.getString("current"), version) > 0;
            o.put("has_update", newer);
            o.put("version", v.getString("current"));
            o.put("message", newer ? v.getString("message") : "已是最新版本");
            if (newer) o.put("version_url", base + "/download/" + v.getString("file"));
            return o;
        });

        routes.put("/api/sms/send", c -> {
            String mobile = c.str("mobile");
            if (!"login".equals(c.str("type"))) throw new ApiError(0, "不支持的验证码类型");
            if (!mobile.matches("1\\d{10}")) throw new ApiError(0, "手机号格式不正确");
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            String key = UUID.randomUUID().toString().replace("-", "");
            smsByKey.put(key, new String[]{mobile, code, String.valueOf(now())});
            lastSmsByMobile.put(mobile, code);
            log("SMS code " + code + " sent to " + mobile);
            JSONObject o = new JSONObject();
            o.put("key", key);
            return o;
        });
        routes.put("/api/login/sms", c -> {
            String mobile = c.str("mobile");
            String key = c.str("sms_key");
            String[] sent = null;
            if (!key.isEmpty()) {
                sent = smsByKey.get(key);
            } else {
                // No key: the newest code sent to this number.
                long newest = -1;
                for (Map.Entry<String, String[]> e : smsByKey.entrySet()) {
                    long at = Long.parseLong(e.getValue()[2]);
                    if (e.getValue()[0].equals(mobile) && at >= newest) {
                        newest = at;
                        sent = e.getValue();
                        key = e.getKey();
                    }
                }
            }
            if (sent == null || !sent[0].equals(mobile)) throw new ApiError(0, "请先获取验证码");
            if (now() - Long.parseLong(sent[2]) > SMS_TTL_SECONDS) {
                smsByKey.remove(key);
                throw new ApiError(0, "验证码已过期");
            }
            if (!sent[1].equals(c.str("code"))) throw new ApiError(0, "验证码错误");
            smsByKey.remove(key);
            return loginResult(memberFor(mobile));
        });
        routes.put("/api/login/one_click", c -> {
            String token = c.str("login_token");
            String mobile = token.startsWith("carrier:") ? token.substring("carrier:".length()) : "";
            if (!mobile.matches("1\\d{10}")) throw new ApiError(0, "一键登录校验失败");
            return loginResult(memberFor(mobile));
        });

        routes.put("/api/member/info", c -> userInfo(c.needLogin()));
        routes.put("/api/member/logout", c -> {
            c.needLogin();
            membersByToken.remove(c.token);
            return null;
        });
        routes.put("/api/member/cancel", c -> {
            Member m = c.needLogin();
            membersByMobile.remove(m.mobile);
            membersByToken.values().removeIf(x -> x == m);
            return null;
        });
        routes.put("/api/member/redeem", c -> {
            Member m = c.needLogin();
            String code = c.str("code");
            int[] r = redeemCodes.get(code);
            if (code.isEmpty() || r == null) throw new ApiError(0, "兑换码无效");
            if (r[2] != 0) throw new ApiError(0, "兑换码已被使用");
            r[2] = m.id;
            boolean permanent = effectiveLevel(m) > 0 && m.expiredAt <= 0;
            m.level = Math.max(effectiveLevel(m), r[0]);
            if (r[1] <= 0 || permanent) {
                m.expiredAt = 0;
            } else {
                m.expiredAt = Math.max(now(), m.expiredAt) + r[1] * 86400L;
            }
            return userInfo(m);
        });

        routes.put("/api/video/categories", c -> seed.getJSONArray("video_categories"));
        routes.put("/api/video/home", c -> {
            boolean all = "1".equals(c.str("all"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject col : collections.values()) {
                if (col.getBooleanValue("hidden")) continue;
                if (all || col.getBooleanValue("hot")) out.add(recommend(col));
            }
            return out;
        });
        routes.put("/api/video/collects", c -> {
            int cate = c.num("cate_id", 0);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject col : collections.values()) {
                if (!col.getBooleanValue("hidden") && col.getIntValue("cate_id") == cate) out.add(recommend(col));
            }
            return out;
        });
        routes.put("/api/video/collect_videos", c -> {
            JSONObject col = collection(c.num("collect_id", 0));
            List<JSONObject> vids = videos(col);
            Map<Integer, Long> watched = null;
            if (c.member != null && !vids.isEmpty()) {
                // Watching a collection records it in the member's history (its newest video, or the first).
                watched = c.member.history.remove(col.getIntValue("id"));
                if (watched == null) watched = new LinkedHashMap<>();
                Integer current = watched.isEmpty() ? vids.get(0).getInteger("id")
                        : new ArrayList<>(watched.keySet()).get(watched.size() - 1);
                watched.remove(current);
                watched.put(current, now());
                c.member.history.put(col.getIntValue("id"), watched);
            }
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject v : vids) {
                JSONObject o = new JSONObject();
                String media = url(v.getString("media"));
                o.put("id", v.getIntValue("id"));
                o.put("collect_id", col.getIntValue("id"));
                o.put("name", v.getString("name"));
                o.put("cover", url(col.getString("cover")));
                o.put("duration", v.getIntValue("duration"));
                o.put("media_url", media);
                o.put("mobile_media_url", v.containsKey("mobile_media_url")
                        ? v.getString("mobile_media_url").replace("{port}", String.valueOf(port)) : media);
                o.put("cast_media_url", media);
                List<JSONObject> subs = new ArrayList<>();
                JSONArray seedSubs = v.getJSONArray("subtitles");
                if (seedSubs != null) {
                    for (JSONObject s : seedSubs.toJavaList(JSONObject.class)) {
                        JSONObject sub = new JSONObject();
                        sub.put("id", s.getString("id"));
                        sub.put("mode", s.getString("mode"));
                        sub.put("name", s.getString("name"));
                        sub.put("url", url(s.getString("file")));
                        sub.put("mime_type", "text/vtt");
                        subs.add(sub);
                    }
                }
                o.put("subtitles", subs);
                o.put("subtitle_style", seed.getJSONObject("subtitle_style"));
                o.put("iv", v.getIntValue("iv"));
                Long at = watched == null ? null : watched.get(v.getIntValue("id"));
                o.put("last_position", 0);
                o.put("position_text", "00:00");
                o.put("history_updated_at", at == null ? 0 : at);
                out.add(o);
            }
            return out;
        });

        routes.put("/api/favorite/status", c -> {
            Member m = c.needLogin();
            JSONObject o = new JSONObject();
            o.put("is_favorite", m.favorites.containsKey(collection(c.num("collect_id", 0)).getIntValue("id")) ? 1 : 0);
            return o;
        });
        routes.put("/api/favorite/toggle", c -> {
            Member m = c.needLogin();
            JSONObject col = collection(c.num("collect_id", 0));
            int id = col.getIntValue("id");
            JSONObject o = new JSONObject();
            if (m.favorites.remove(id) != null) {
                o.put("is_favorite", 0);
            } else {
                int videoId = c.num("video_id", 0);
                if (video(col, videoId) == null) videoId = videos(col).isEmpty() ? 0 : videos(col).get(0).getIntValue("id");
                m.favorites.put(id, new long[]{nextRecordId++, videoId, now()});
                o.put("is_favorite", 1);
            }
            return o;
        });
        routes.put("/api/favorite/list", c -> {
            Member m = c.needLogin();
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<Integer, long[]> e : m.favorites.entrySet()) {
                long[] f = e.getValue();
                Map<Integer, Long> one = new LinkedHashMap<>();
                one.put((int) f[1], f[2]);
                rows.add(0, collectRow(f[0], collections.get(e.getKey()), (int) f[1], f[2], one, ""));
            }
            return paged(rows, c.num("page", 1), c.num("limit", 20));
        });
        routes.put("/api/favorite/delete", c -> {
            Member m = c.needLogin();
            for (int id : idList(c.str("collect_ids"))) m.favorites.remove(id);
            return null;
        });
        routes.put("/api/history/list", c -> {
            Member m = c.needLogin();
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<Integer, Map<Integer, Long>> e : m.history.entrySet()) {
                List<Integer> ids = new ArrayList<>(e.getValue().keySet());
                int current = ids.get(ids.size() - 1);
                rows.add(0, collectRow(e.getKey(), collections.get(e.getKey()), current,
                        e.getValue().get(current), e.getValue(), "观看至 "));
            }
            return paged(rows, c.num("page", 1), c.num("limit", 20));
        });
        routes.put("/api/history/delete", c -> {
            Member m = c.needLogin();
            for (int id : idList(c.str("collect_ids"))) m.history.remove(id);
            return null;
        });

        routes.put("/api/notice/list", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject n : notices) {
                JSONObject o = (JSONObject) n.clone();
                o.put("is_read", c.member != null && c.member.readNotices.contains(n.getIntValue("id")) ? 1 : 0);
                rows.add(o);
            }
            rows.sort((a, b) -> a.getLongValue("created_at") != b.getLongValue("created_at")
                    ? Long.compare(b.getLongValue("created_at"), a.getLongValue("created_at"))
                    : Integer.compare(b.getIntValue("id"), a.getIntValue("id")));
            return paged(rows, c.num("page", 1), c.num("limit", 10));
        });
        routes.put("/api/notice/detail", c -> {
            int id = c.num("id", 0);
            for (JSONObject n : notices) {
                if (n.getIntValue("id") != id) continue;
                if (c.member != null) c.member.readNotices.add(id);
                JSONObject o = (JSONObject) n.clone();
                o.put("is_read", 1);
                return o;
            }
            throw new ApiError(0, "通知不存在");
        });
        routes.put("/api/notice/unread", c -> {
            Member m = c.needLogin();
            boolean unread = false;
            for (JSONObject n : notices) unread |= !m.readNotices.contains(n.getIntValue("id"));
            JSONObject o = new JSONObject();
            o.put("has_unread", unread);
            return o;
        });

        routes.put("/api/article/categories", c -> seed.getJSONArray("article_categories"));
        routes.put("/api/article/list", c -> {
            String type = c.str("type");
            int cate = c.num("cate_id", 0);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject a : seed.getJSONArray("articles").toJavaList(JSONObject.class)) {
                if (!a.getString("type").equals(type) || (cate > 0 && a.getIntValue("cate_id") != cate)) continue;
                out.add(article(a));
            }
            return out;
        });
        routes.put("/api/article/info", c -> {
            for (JSONObject a : seed.getJSONArray("articles").toJavaList(JSONObject.class)) {
                if (a.getString("type").equals(c.str("type"))) return article(a);
            }
            throw new ApiError(0, "文章不存在");
        });

        routes.put("/api/wallet/stat", c -> {
            Member m = c.needLogin();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long today = cal.getTimeInMillis() / 1000;
            cal.add(Calendar.DAY_OF_MONTH, -1);
            long yesterday = cal.getTimeInMillis() / 1000;
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            long month = cal.getTimeInMillis() / 1000;
            long t = 0, y = 0, mo = 0, got = 0;
            for (JSONObject in : m.income) {
                long at = in.getLongValue("time"), cents = in.getLongValue("cents");
                if (at >= today) t += cents;
                if (at >= yesterday && at < today) y += cents;
                if (at >= month) mo += cents;
            }
            for (JSONObject co : m.cashOuts) if (co.getIntValue("status") != -1) got += co.getLongValue("cents");
            JSONObject o = new JSONObject();
            o.put("balance", m.balanceCents / 100.0);
            o.put("balance_get", got / 100.0);
            o.put("today_income", t / 100.0);
            o.put("yesterday_income", y / 100.0);
            o.put("month_income", mo / 100.0);
            return o;
        });
        routes.put("/api/wallet/withdraw_info", c -> {
            Member m = c.needLogin();
            JSONObject o = new JSONObject();
            o.put("rate", seed.getDoubleValue("withdraw_rate"));
            o.put("balance", m.balanceCents / 100.0);
            return o;
        });
        routes.put("/api/wallet/cash_out", c -> {
            Member m = c.needLogin();
            long cents;
            try {
                cents = new java.math.BigDecimal(c.str("amount")).movePointRight(2).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                throw new ApiError(0, "提取金额格式不正确");
            }
            if (cents <= 0) throw new ApiError(0, "提取金额必须大于0");
            if (cents > m.balanceCents) throw new ApiError(0, "提取金额超过可提取余额");
            if (c.str("alipay_account").isEmpty()) throw new ApiError(0, "请输入支付宝账号");
            if (c.str("real_name").isEmpty()) throw new ApiError(0, "请输入支付宝实名姓名");
            long fee = Math.round(cents * seed.getDoubleValue("withdraw_rate") / 100.0);
            m.balanceCents -= cents;
            JSONObject rec = new JSONObject();
            rec.put("id", nextRecordId++);
            rec.put("cents", cents);
            rec.put("apply_money", money(cents));
            rec.put("service_money", money(fee));
            rec.put("money", money(cents - fee));
            rec.put("create_time", time(now()));
            rec.put("status", 1);
            rec.put("status_name", "审核中");
            rec.put("refuse_reason", "");
            m.cashOuts.add(0, rec);
            return null;
        });
        routes.put("/api/wallet/cash_out_records", c -> {
            Member m = c.needLogin();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject rec : m.cashOuts) {
                JSONObject o = (JSONObject) rec.clone();
                o.remove("cents");
                rows.add(o);
            }
            return paged(rows, c.num("page", 1), c.num("limit", 10));
        });
        routes.put("/api/wallet/income_records", c -> {
            Member m = c.needLogin();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject in : m.income) {
                Member r = (Member) in.get("related");
                JSONObject rel = new JSONObject();
                int level = effectiveLevel(r);
                rel.put("member_id", r.id);
                rel.put("mobile", r.mobile.replaceAll("^(\\d{3})\\d{4}(\\d+)$", "$1****$2"));
                rel.put("level", level);
                rel.put("level_name", levelName(level));
                JSONObject o = new JSONObject();
                o.put("id", in.getIntValue("id"));
                o.put("related_member", rel);
                o.put("amount", in.getLongValue("cents") / 100.0);
                o.put("create_time", time(in.getLongValue("time")));
                rows.add(o);
            }
            return paged(rows, c.num("page", 1), c.num("limit", 10));
        });
    }

    private JSONObject article(JSONObject a) {
        JSONObject o = new JSONObject();
        o.put("id", a.getIntValue("id"));
        o.put("type", a.getString("type"));
        o.put("title", a.getString("title"));
        o.put("content", a.getString("content"));
        o.put("web_url", base + "/article/" + a.getIntValue("id"));
        return o;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseOr0(x[i]) : 0, q = i < y.length ? parseOr0(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseOr0(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                serveApi(ex, path);
            } else if (path.startsWith("/media/") || path.startsWith("/download/")) {
                serveFile(ex, path.substring(path.indexOf('/', 1) + 1));
            } else if (path.startsWith("/article/")) {
                serveArticle(ex, path.substring("/article/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, String path) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String token = ex.getRequestHeaders().getFirst("token");
        JSONObject reply = new JSONObject();
        int status = 200;
        synchronized (this) {
            Route route = routes.get(path);
            Member member = token == null ? null : membersByToken.get(token);
            try {
                if (route == null) throw new ApiError(404, "接口不存在");
                Object data = route.handle(new Call(params, member, token));
                reply.put("code", 1);
                reply.put("msg", "");
                reply.put("data", data);
            } catch (ApiError e) {
                reply.put("code", e.code);
                reply.put("msg", e.getMessage());
                if (e.code == 401 || e.code == 404) status = e.code;
            }
        }
        log(path + " " + params.keySet().stream().sorted().toList()
                + " -> " + reply.getIntValue("code") + (reply.containsKey("data") ? "" : " " + reply.getString("msg")));
        send(ex, status, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String text = seed.getJSONObject("files").getString(name);
        if (text != null) {
            send(ex, 200, name.endsWith(".vtt") ? "text/vtt; charset=utf-8" : "text/plain; charset=utf-8",
                    text.getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".png")) {
            // A small solid square whose shade follows the name, so pictures tell apart.
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color color = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else if (name.endsWith(".mp4") || name.endsWith(".apk")) {
            // Placeholder bytes, not a real video or package: no decoder here reads them.
            byte[] body = ("obrilia stand-in file " + name + "\n").getBytes(StandardCharsets.UTF_8);
            send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "application/vnd.android.package-archive", body);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void serveArticle(HttpExchange ex, String id) throws IOException {
        for (JSONObject a : seed.getJSONArray("articles").toJavaList(JSONObject.class)) {
            if (String.valueOf(a.getIntValue("id")).equals(id)) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + a.getString("title")
                        + "</title></head><body>" + a.getString("content") + "</body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void log(String line) {
        System.out.println("[ApiStubServer] " + line);
    }
}
