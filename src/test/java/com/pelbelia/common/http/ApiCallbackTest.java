/*
 * Runs ApiCallback against a real local HTTP server. Each test sets the status and body the server
 * should send, fires an OkGo GET with a Recorder as callback and waits until one of the Recorder's
 * methods has written an outcome. The expected strings show that an envelope code of 1 reaches
 * onSuccess with data as text. Another code, unparsable JSON, an HTTP 500 and a refused connection
 * all end in onError. A fresh server is started before every test and stopped after it.
 */
package com.pelbelia.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lzy.okgo.OkGo;
import com.obrilia.app.testutil.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads these fields while the test thread
     * changes them between calls.
     */
    private volatile int status = 200;
    private volatile String body = "";

    /** Records which of ApiCallback's outcomes a reply reached. */
    private static class Recorder extends ApiCallback {
        String outcome;

        @Override
        public void onSuccess(int code, String msg, String info) {
            outcome = "success " + code + " " + msg + " " + info;
        }

        @Override
        public void onError(int code, String msg) {
            outcome = "error " + code + " " + msg;
            super.onError(code, msg);
        }

        @Override
        public void onError() {
            // The null check keeps an outcome that was already written, such as one from
            // onError(code, msg), if the two-argument path also leads here.
            if (outcome == null) outcome = "error";
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 has the system choose a free port, which is read back through getAddress(); a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the char count, and the two differ
            // for the Chinese message body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private String call() {
        Recorder recorder = new Recorder();
        OkGo.<String>get("http://127.0.0.1:" + server.getAddress().getPort() + "/api").execute(recorder);
        TestSupport.waitUntil(() -> recorder.outcome != null);
        return recorder.outcome;
    }

    @Test
    public void envelopeCodeOneHandsDataOnAsText() {
        body = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"a\":[1,2]}}";
        assertEquals("success 1 ok {\"a\":[1,2]}", call());
    }

    @Test
    public void otherCodeAndBadJsonAndServerErrorEndInOnError() {
        body = "{\"code\":0,\"msg\":\"余额不足\"}";
        assertEquals("error 0 余额不足", call());
        body = "not json";
        assertEquals("error", call());
        status = 500;
        body = "{\"code\":1}";
        // Status 500 ends in onError even though the body's code is 1, so the HTTP status decides
        // before the envelope does.
        assertEquals("error", call());
    }

    @Test
    public void networkFailureToastsLoadFailure() {
        int port = server.getAddress().getPort();
        // Stopping the server before the request makes the connection fail; setting the field to
        // null keeps tearDown from stopping it a second time.
        server.stop(0);
        server = null;
        Recorder recorder = new Recorder();
        OkGo.<String>get("http://127.0.0.1:" + port + "/api").execute(recorder);
        TestSupport.waitUntil(() -> recorder.outcome != null);
        assertEquals("error", recorder.outcome);
        assertTrue(ShadowToast.showedToast("网络请求失败，请稍后重试"));
    }
}
