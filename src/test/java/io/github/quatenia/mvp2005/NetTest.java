/*
 * Runs Net.fetch against a local HttpServer whose paths answer with ranges, whole bodies, an error
 * and redirects, and checks the code it returns and the file it writes. Zero means success; the
 * tests expect 33 when the range starts at the end, 22 for a 404, and 7 for a redirect it doesn't
 * follow or a server it can't reach.
 */
package io.github.quatenia.mvp2005;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * ASCII only, so character offsets are byte offsets for ranges.
     */
    private static final String BODY = "rosters for the 2005 season";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private File out;

    @Before
    public void serve() throws IOException {
        // Net.cancelled() is answered by the game library, which the game screen loads.
        GameActivityTest.play(folder.newFile());
        out = new File(folder.getRoot(), "rosters.dat");
        // Port 0 lets the system pick a free port; base is built from it once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers a range with 206, or 416 past the end.
        server.createContext("/ranged", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Keeps only the digits of the Range header, so bytes=8- gives 8.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from >= BODY.length()) send(exchange, 416, "");
            else send(exchange, range == null ? 200 : 206, BODY.substring(from));
        });
        server.createContext("/whole", exchange -> send(exchange, 200, BODY));
        server.createContext("/missing", exchange -> send(exchange, 404, "not here"));
        // Redirects to /whole on this same plain-http server.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/whole");
            send(exchange, 302, "");
        });
        // A 302 that has no Location header.
        server.createContext("/nowhere", exchange -> send(exchange, 302, "no Location here"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(US_ASCII);
        // -1 tells HttpServer there is no body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String fetched() throws IOException {
        return new String(Files.readAllBytes(out.toPath()), US_ASCII);
    }

    @Test
    public void fetchWritesTheWholeFile() throws IOException {
        assertEquals(0, Net.fetch(base + "/ranged", out.getPath(), false, 5, 30, 0));
        assertEquals(BODY, fetched());
    }

    @Test
    public void resumeAppendsOn206AndRewritesOn200() throws IOException {
        Files.write(out.toPath(), BODY.substring(0, 8).getBytes(US_ASCII));
        // The 8 bytes already written make fetch ask for a range from 8; the 206 body is appended
        // and the file ends whole.
        assertEquals(0, Net.fetch(base + "/ranged", out.getPath(), true, 5, 30, 0));
        assertEquals(BODY, fetched());
        Files.write(out.toPath(), "stale bytes".getBytes(US_ASCII));
        // /whole ignores the Range header and answers 200, so the stale bytes are replaced, not
        // appended to.
        assertEquals(0, Net.fetch(base + "/whole", out.getPath(), true, 5, 30, 0));
        assertEquals(BODY, fetched());
    }

    @Test
    public void httpErrorsGiveTheirCodes() throws IOException {
        Files.write(out.toPath(), BODY.getBytes(US_ASCII));
        // A complete file asks for a range from the body's length, which gets 416 and 33; the file
        // stays as it was.
        assertEquals(33, Net.fetch(base + "/ranged", out.getPath(), true, 5, 30, 0));
        // 404 gives 22 and, as the read after it shows, leaves the file untouched.
        assertEquals(22, Net.fetch(base + "/missing", out.getPath(), false, 5, 30, 0));
        assertEquals(BODY, fetched());
    }

    @Test
    public void aRedirectToPlainHttpOrNowhereOrAnUnreachableServerGives7() throws IOException {
        // A redirect to plain http gives 7 instead of the body.
        assertEquals(7, Net.fetch(base + "/moved", out.getPath(), false, 5, 30, 0));
        Files.write(out.toPath(), BODY.substring(0, 8).getBytes(US_ASCII));
        // A 302 with no Location also gives 7 and keeps the partial file.
        assertEquals(7, Net.fetch(base + "/nowhere", out.getPath(), true, 5, 30, 0));
        assertEquals(BODY.substring(0, 8), fetched());
        int closed;
        // Opens and closes a socket to get a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(7, Net.fetch("http://127.0.0.1:" + closed + "/", out.getPath(), false, 1, 5, 1));
    }
}
