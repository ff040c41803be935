/*
 * Checks the asset cache end to end against a local HTTP server that counts requests and answers
 * every path with the same small script. Each test starts the app and sends serverSelect, which
 * makes the server's /game/ path the page's base. It then calls the web view client's
 * shouldInterceptRequest directly, the way the web view would.
 */
package com.drametor.luckystreak;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AssetCacheTest extends AppTest {

    private final AtomicInteger fetched = new AtomicInteger();
    private HttpServer server;
    private String host;
    private WebViewClient client;

    // the game's files, served from this machine; the page is switched to it with serverSelect
    @Before
    public void serveGameFiles() throws Exception {
        // Port 0 lets the system pick a free port; host is read back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetched.incrementAndGet();
            byte[] body = "var game;".getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        start(null);
        callNative("{'action':'serverSelect','web':'http://" + host + "/game/','gs':''}");
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void gameFileIsFetchedOnceThenServedFromTheCache() throws Exception {
        String url = "http://" + host + "/game/main.js";
        // The test expects the first request to fetch the file and store it, yet return null so
        // the web view loads it itself. The second request is served from the cache with no new
        // fetch, and the charset in Content-Type comes back as a separate encoding.
        assertNull("the first load is the web view's own", client.shouldInterceptRequest(webView, url));
        WebResourceResponse cached = client.shouldInterceptRequest(webView, url);
        assertEquals(1, fetched.get());
        assertEquals("text/javascript", cached.getMimeType());
        assertEquals("utf-8", cached.getEncoding());
        assertEquals("var game;", new String(cached.getData().readAllBytes(), UTF_8));
    }

    @Test
    public void onlyCacheableFilesOfTheGameOrItsHostsAreCached() {
        // A query string, an extension outside the cacheable list and a path outside the page base
        // on an unlisted host are each passed through, so the server is never asked.
        for (String url : new String[] { "/game/main.js?v=2", "/game/logo.jpg", "/game/notes.txt", "/other/main.js" }) {
            assertNull(client.shouldInterceptRequest(webView, "http://" + host + url));
        }
        assertEquals(0, fetched.get());
        // Listing the host makes files anywhere on it cacheable, so the same /other/ request is
        // now fetched once.
        InAppBrowser.cacheHosts = new String[] { host };
        client.shouldInterceptRequest(webView, "http://" + host + "/other/main.js");
        assertEquals(1, fetched.get());
    }
}
