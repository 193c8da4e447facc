/*
 * Carries jUPnP stream requests over HttpURLConnection, synchronously on the calling thread.
 * sendRequest copies the request's method, headers and body onto a fresh connection, with timeouts
 * taken from Config. It then builds a response from the status, a UTF-8 body string and the
 * headers. Any failure is logged and turned into a null response. Config supplies a cached thread
 * pool, a 10 second timeout, zero retries and a fixed user-agent string for the library.
 */
package com.obrilia.app.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;

/**
 * 基于 HttpURLConnection 的轻量 UPnP StreamClient，
 * 实现 jUPnP（cling 的后继）的 StreamClient SPI 接口。
 */
public class HttpStreamClient implements StreamClient<HttpStreamClient.Config> {
    private static final String TAG = "HttpStreamClient";

    private final Config mConfig;

    public HttpStreamClient(Config config) {
        this.mConfig = config;
    }

    @Override
    public Config getConfiguration() {
        return mConfig;
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage requestMessage) throws InterruptedException {
        // Declared outside the try so that the finally block can disconnect it on both success and
        // failure.
        HttpURLConnection conn = null;
        try {
            UpnpRequest request = requestMessage.getOperation();
            URL url = request.getURI().toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(request.getMethod().getHttpName());
            // Seconds are converted to milliseconds: the default 10 gives 10000 ms for connecting
            // and 10000 ms for each blocking read.
            conn.setConnectTimeout(mConfig.getTimeoutSeconds() * 1000);
            conn.setReadTimeout(mConfig.getTimeoutSeconds() * 1000);

            // 添加请求头
            UpnpHeaders headers = requestMessage.getHeaders();
            // addRequestProperty is used so that a header with several values is sent once per
            // value. Entries with a null name or a null value list are skipped.
            if (headers != null) {
                Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<String>> entry = it.next();
                    if (entry.getKey() != null && entry.getValue() != null) {
                        for (String val : entry.getValue()) {
                            conn.addRequestProperty(entry.getKey(), val);
                        }
                    }
                }
            }

            // 写请求体
            if (requestMessage.hasBody()) {
                // setDoOutput must be set before getOutputStream. A request without a body never
                // opens an output stream.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // String bodies are encoded as UTF-8; any other body type is written as its raw
                // bytes.
                if (requestMessage.getBodyType() == UpnpMessage.BodyType.STRING) {
                    os.write(requestMessage.getBodyString().getBytes("UTF-8"));
                } else {
                    os.write(requestMessage.getBodyBytes());
                }
                os.flush();
                os.close();
            }

            // This sends the request and blocks for the status line. Error statuses such as 500 do
            // not throw here, so a SOAP fault still gets a response object.
            int code = conn.getResponseCode();
            StreamResponseMessage response = new StreamResponseMessage(
                new UpnpResponse(code, conn.getResponseMessage()));

            // 读响应体
            InputStream is;
            // getInputStream throws for error statuses, so the error stream is used instead to
            // keep fault bodies. If that is also null, the response has no body.
            try {
                is = conn.getInputStream();
            } catch (IOException e) {
                is = conn.getErrorStream();
            }
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads in 2048-byte chunks until -1. The whole body is buffered in memory before
                // it is decoded.
                byte[] buf = new byte[2048];
                int len;
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                is.close();
                // The body is always decoded as UTF-8 and stored as a STRING body, whatever
                // charset the server declared.
                response.setBody(UpnpMessage.BodyType.STRING, new String(bos.toByteArray(), "UTF-8"));
            }

            // 解析响应头
            UpnpHeaders respHeaders = new UpnpHeaders();
            Map<String, List<String>> fields = conn.getHeaderFields();
            if (fields != null) {
                Iterator<Map.Entry<String, List<String>>> fieldIt = fields.entrySet().iterator();
                while (fieldIt.hasNext()) {
                    Map.Entry<String, List<String>> entry = fieldIt.next();
                    // HttpURLConnection lists the status line under a null key. Skipping null keys
                    // keeps it out of the UPnP headers.
                    if (entry.getKey() != null) {
                        respHeaders.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            response.setHeaders(respHeaders);
            return response;
        } catch (Exception e) {
            // Every exception, including a connect or read timeout, is logged and returned as null
            // instead of being thrown to jUPnP.
            Log.e(TAG, "sendRequest error", e);
            return null;
        } finally {
            if (conn != null) {
                // Runs after the response has been fully built, or after a failure, so no
                // connection stays open past this call.
                conn.disconnect();
            }
        }
    }

    /**
     * Holds no connection to release, because each request disconnects its own connection in
     * sendRequest.
     */
    @Override
    public void stop() {
        // 无专用连接，无需关闭
    }

    public static class Config implements StreamClientConfiguration {
        /**
         * One pool per Config instance. It creates threads on demand and reuses idle ones.
         */
        private final ExecutorService executorService = Executors.newCachedThreadPool();

        @Override
        public ExecutorService getRequestExecutorService() {
            return executorService;
        }

        @Override
        public int getLogWarningSeconds() {
            return 5;
        }

        @Override
        public int getTimeoutSeconds() {
            // Also read by sendRequest for both its connect and read timeouts.
            return 10;
        }

        /** jUPnP's client SPI asks for these too; HttpStreamClient sends each request once, with no retry. */
        @Override
        public int getRetryIterations() {
            return 0;
        }

        @Override
        public int getRetryAfterSeconds() {
            return 0;
        }

        @Override
        public String getUserAgentValue(int majorProtocolVersion, int minorProtocolVersion) {
            // Ignores the protocol version arguments. sendRequest does not call this itself and
            // sends only the headers already present on the request message.
            return "Android UPnP/1.0 DLNA";
        }
    }
}
