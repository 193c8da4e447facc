/*
 * Fetches the latest stable TV app release from the configured server and downloads the chosen APK
 * into the cache directory. latestStable goes through base and requestLatestData to get the
 * response's data object, picks one artifact for this device, then runs the TvReleasePolicy checks
 * before building a TvRelease. download takes that artifact and streams it to a fixed cache file.
 * Both network paths store their in-flight call in activeCall so that cancel, called from another
 * thread, can abort it, and each resets the field to null when its request ends. The server URL is
 * host-checked in the constructor, and every download URL is checked before use.
 */
package com.obrilia.app.tvinstall;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelbelia.common.http.ApiCryptoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class TvReleaseClient {
    private static final String NO_RELEASE = "后台尚未发布电视安装包";
    private static final String INCOMPATIBLE_RELEASE = "后台没有适合这台电视系统和 ABI 的安装包";
    /**
     * Cap for the release API body: 1024 * 1024 = 1,048,576 bytes, enforced both on a declared
     * Content-Length and while reading.
     */
    private static final int MAX_API_RESPONSE_BYTES = 1024 * 1024;

    public interface Progress { void onProgress(long downloadedBytes, long totalBytes); }

    private final OkHttpClient client;
    private final String serverUrl;
    private final String extraHosts;
    /**
     * Volatile because cancel reads it from a different thread than the one blocked in execute;
     * only one request at a time is tracked, so a second concurrent request would overwrite it.
     */
    private volatile Call activeCall;

    public TvReleaseClient(String serverUrl, String extraHosts) {
        // Checks the server URL against a whitelist built from itself, which in effect demands
        // https, a host, no user info and no fragment; the stored value is the ASCII form
        // returned, and an invalid URL makes the constructor throw IllegalArgumentException.
        this.serverUrl = TvReleasePolicy.requireAllowedHttpsUrl(serverUrl, serverUrl, extraHosts);
        this.extraHosts = extraHosts;
        // Redirects are switched off, so a 3xx answer is not followed to a host that skipped the
        // whitelist; it fails isSuccessful instead.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
                .build();
    }

    public TvRelease latestStable(int sdkInt, String deviceAbis) throws IOException {
        HttpUrl url = base().newBuilder().addPathSegments("api/tv-app/releases/latest")
                .addQueryParameter("channel", "stable").build();
        JSONObject data = requestLatestData(url);
        String packageName = data.getString("package_name");
        int versionCode = data.getIntValue("version_code");
        String versionName = data.getString("version_name");
        String signingSha = data.getString("signing_cert_sha256");
        Object artifactsValue = data.get("artifacts");
        // A missing, non-array or empty artifacts list means there is nothing to install, reported
        // with the no-release message.
        if (!(artifactsValue instanceof JSONArray) || ((JSONArray) artifactsValue).isEmpty()) throw new IOException(NO_RELEASE);
        JSONArray artifacts = (JSONArray) artifactsValue;
        String[] abis = new String[artifacts.size()];
        int[] minimums = new int[artifacts.size()];
        // Builds parallel arrays for the selection policy; a null entry becomes a null ABI with
        // minimum 0, so index positions still line up with artifacts.
        for (int index = 0; index < artifacts.size(); index++) {
            JSONObject candidate = artifacts.getJSONObject(index);
            abis[index] = candidate == null ? null : candidate.getString("abi");
            minimums[index] = candidate == null ? 0 : candidate.getIntValue("min_sdk");
        }
        // The choice of index is left to TvArtifactSelectionPolicy, given the requested SDK, the
        // caller's ABI string and the platform's SUPPORTED_ABIS; a negative result means no
        // artifact fits.
        int selectedIndex = TvArtifactSelectionPolicy.select(sdkInt, deviceAbis, Build.SUPPORTED_ABIS, abis, minimums);
        if (selectedIndex < 0) throw new IOException(INCOMPATIBLE_RELEASE);
        JSONObject artifact = artifacts.getJSONObject(selectedIndex);
        long size = artifact.getLongValue("size_bytes");
        String sha256 = artifact.getString("sha256");
        String rawUrl = artifact.getString("download_url");
        // The download URL is checked against the same whitelist before it is stored, and download
        // checks it again before connecting.
        String downloadUrl = TvReleasePolicy.requireAllowedHttpsUrl(rawUrl, serverUrl, extraHosts);
        int minimumSdk = artifact.getIntValue("min_sdk");
        TvReleasePolicy.validateMetadata(size, sha256, packageName, versionName, versionCode, minimumSdk);
        long expiresAt = artifact.getLongValue("expires_at");
        // expires_at is in epoch seconds, so the clock is divided down from milliseconds; for
        // example 5,999 ms becomes 5 s, and an expiry of exactly 5 is then rejected as expired.
        TvReleasePolicy.validateExpiration(expiresAt, System.currentTimeMillis() / 1000);
        // Release-level fields are checked last: a release_id of 0 or below, or a signing
        // certificate digest that is not 64 hex characters in either case, aborts.
        if (data.getLongValue("release_id") <= 0
                || signingSha == null || !signingSha.matches("(?i)[0-9a-f]{64}")) {
            throw new IOException("电视应用发布信息不完整");
        }
        TvRelease.Artifact selectedArtifact = new TvRelease.Artifact(
                artifact.getString("abi"), minimumSdk, size, sha256, downloadUrl, expiresAt);
        return new TvRelease(data.getLongValue("release_id"), packageName, versionCode,
                versionName, signingSha, selectedArtifact);
    }

    /**
     * Writes into cacheDir/tv-install/tv-app.apk, truncating any earlier copy, and returns that
     * file only after exactly artifact.sizeBytes bytes were written and synced; on any failure the
     * partial file is deleted. Progress may be null, and cancel aborts the transfer through
     * activeCall.
     */
    public File download(File cacheDir, TvRelease.Artifact artifact, Progress progress) throws IOException {
        String checkedUrl = TvReleasePolicy.requireAllowedHttpsUrl(artifact.downloadUrl, serverUrl, extraHosts);
        File directory = new File(cacheDir, "tv-install");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建电视安装缓存");
        File apk = new File(directory, "tv-app.apk");
        Request request = new Request.Builder().url(checkedUrl).get().build();
        activeCall = client.newCall(request);
        boolean success = false;
        try (Response response = activeCall.execute()) {
            if (!response.isSuccessful()) throw new IOException("电视端应用下载失败");
            // A content length of -1 (unknown) is accepted here and left to the byte count in the
            // loop; a known length must equal the declared size.
            if (response.body() == null
                    || (response.body().contentLength() >= 0 && response.body().contentLength() != artifact.sizeBytes)) {
                throw new IOException("电视端应用文件大小不一致");
            }
            long total = 0;
            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(apk, false)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checked before writing the chunk, so excess bytes never reach disk: with
                    // sizeBytes 1000 and reads of 600 and 600, the second read makes total 1200
                    // and throws with only 600 bytes written.
                    if (total > artifact.sizeBytes || total > TvReleasePolicy.MAX_APK_BYTES) {
                        throw new IOException("电视端应用文件超过允许大小");
                    }
                    output.write(buffer, 0, read);
                    if (progress != null) progress.onProgress(total, artifact.sizeBytes);
                }
                // Forces the data to storage before the final length check, so a returned file is
                // fully on disk; a short body, such as 900 of 1000 bytes, fails on the next line.
                output.getFD().sync();
                if (total != artifact.sizeBytes) throw new IOException("电视端应用下载不完整");
            }
            success = true;
            return apk;
        } finally {
            activeCall = null;
            // If delete fails, the file is marked for removal at JVM exit instead.
            if (!success && apk.exists() && !apk.delete()) apk.deleteOnExit();
        }
    }

    public void cancel() {
        Call call = activeCall;
        if (call != null) call.cancel();
    }

    /**
     * Runs the GET and returns the non-empty data object of a response whose code is 1. Transport
     * and read failures become the generic unavailable message with the cause kept; a 404, an
     * empty body or a code other than 1 becomes the no-release message.
     */
    private JSONObject requestLatestData(HttpUrl url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        activeCall = client.newCall(request);
        try {
            Response executed;
            try {
                executed = activeCall.execute();
            } catch (IOException error) {
                throw new IOException("电视服务暂时不可用，请稍后重试", error);
            }
            try (Response response = executed) {
                if (response.code() == 404) throw new IOException(NO_RELEASE);
                if (!response.isSuccessful()) throw new IOException("电视服务暂时不可用，请稍后重试");
                // Rejects an oversized declared length early; an unknown length (-1) passes, and
                // readUtf8 applies the same cap while reading.
                if (response.body() == null || response.body().contentLength() > MAX_API_RESPONSE_BYTES) {
                    throw new IOException(response.body() == null ? NO_RELEASE : "电视服务返回异常");
                }
                String body;
                try (InputStream input = response.body().byteStream()) {
                    try {
                        body = TvBoundedInput.readUtf8(input, MAX_API_RESPONSE_BYTES);
                    } catch (IOException error) {
                        throw new IOException("电视服务暂时不可用，请稍后重试", error);
                    }
                }
                if (body.trim().isEmpty()) throw new IOException(NO_RELEASE);
                final JSONObject root;
                try {
                    // The body is passed through ApiCryptoUtil.decryptResponseIfEncrypted before
                    // parsing; parse errors surface as RuntimeException and are mapped to
                    // IOException.
                    root = JSON.parseObject(ApiCryptoUtil.decryptResponseIfEncrypted(body));
                } catch (RuntimeException error) {
                    throw new IOException("电视服务返回内容无法识别", error);
                }
                // Keys aes_data or aes_key still present after that step are treated as a failed
                // decryption rather than as a release payload.
                if (root != null && (root.containsKey("aes_data") || root.containsKey("aes_key"))) {
                    throw new IOException("电视服务加密响应解密失败");
                }
                if (root == null || root.getIntValue("code") != 1) throw new IOException(NO_RELEASE);
                Object data = root.get("data");
                if (!(data instanceof JSONObject) || ((JSONObject) data).isEmpty()) throw new IOException(NO_RELEASE);
                return (JSONObject) data;
            }
        } catch (RuntimeException error) {
            throw new IOException("电视服务返回内容无法识别", error);
        } finally {
            activeCall = null;
        }
    }

    /**
     * serverUrl holds the full normalized server URL, not only a host name.
     */
    private HttpUrl base() throws IOException {
        // Parsed again on each call; HttpUrl.parse returns null for input it cannot read, which is
        // reported as an IOException.
        HttpUrl parsed = HttpUrl.parse(serverUrl);
        if (parsed == null) throw new IOException("电视服务地址不可用");
        return parsed;
    }
}
