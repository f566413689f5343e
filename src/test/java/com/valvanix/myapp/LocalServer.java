/*
 * Starts a MockWebServer whose dispatcher passes each request's path and body to a Handler and
 * turns the answer into a response. It then points Java's HTTP proxy properties at the server.
 * Also offers form-field parsing, an upload counter and a loop that polls a condition while
 * running the main looper.
 */
package com.valvanix.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okio.Buffer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** 本机的 MockWebServer，经 Java 的代理设置接住应用发往 api.example 的请求。 */
public class LocalServer {
    public interface Handler {
        /** JSON 文字，或文件的字节 */
        Object answer(String path, String body) throws Exception;
    }

    public static MockWebServer start(final Handler handler) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // 代理请求的请求行带着完整地址
                    String path = request.getRequestLine().split(" ")[1].replaceFirst("^http://[^/]+", "");
                    Object answer = handler.answer(path, request.getBody().readUtf8());
                    // A byte[] answer becomes a raw body, and anything else is cast to String. Any
                    // handler exception or failed cast becomes a 500.
                    return answer instanceof byte[] ? new MockResponse().setBody(new Buffer().write((byte[]) answer))
                            : new MockResponse().setBody((String) answer);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        // Only the http.* properties are set, so only plain-HTTP requests go through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** 表单里的一项，URL 解码后 */
    public static String param(String body, String key) throws Exception {
        for (String pair : body.split("&")) {
            // Matching on key plus "=" keeps "pass" from matching "password". The first match
            // wins, and a missing key returns an empty string.
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    /** 封面上传请求正好到了 count 次 */
    public static Callable<Boolean> uploads(final List<String> requests, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts only exact "/uploads" paths.
                return Collections.frequency(requests, "/uploads") == count;
            }
        };
    }

    /** 让主线程处理消息，直到条件成立（最多 5 秒）。 */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives OkHttp threads time to answer, and idleFor advances the looper clock
            // so delayed tasks also fire. That allows about 250 rounds before the 5 s deadline.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
