/*
 * Exercises HttpRpcRequest against a local com.sun.net.httpserver server. The server logs each
 * request as one line of method, URI, RPC headers and body, and answers with whatever status and
 * answer hold at that moment. setUp starts the server and fills Settings with a company and
 * credentials; tearDown stops it and clears them, so each test starts fresh.
 */
package com.velbevex.workgendafieldops.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.settings.Settings;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRpcRequestTest {

    /**
     * Base64 of the image the second test serves; that test expects it to decode to 16 by 16
     * pixels.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mMQTT3wnxLMMGrAqAGjBgwXAwCDLjkfRRrzUwAAAABJRU5ErkJggg==");

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    /**
     * Read by the handler on every request, so a test sets these before building the request they
     * should apply to.
     */
    private int status = 200;
    private byte[] answer = "{\"success\":true,\"result\":{\"a\":1}}".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        // The requests below name only a module, so this port must be the one HttpRpcRequest sends
        // to; stopping the server in tearDown frees the port for the next test.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // getFirst gives null for an absent header, which would show as null in the line; the
            // body is read even for a GET, giving body= with nothing after it.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " method=" + exchange.getRequestHeaders().getFirst("Workgenda.Method")
                    + " company=" + exchange.getRequestHeaders().getFirst("Workgenda.Company")
                    + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                    + " body=" + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();

        Settings settings = Settings.getInstance();
        settings.setCompanyShortName("acme");
        settings.setUsername("u");
        settings.setPassword("p");
    }

    @After
    public void tearDown() {
        server.stop(0);
        Settings.getInstance().clear();
    }

    @Test
    public void getAndPostReachTheServerWithParametersAndHeaders() throws Exception {
        HttpRpcResponse response = new HttpRpcRequest.Builder()
                .setModule(R.string.rpc_module_operators)
                .setMethod("getProfile")
                .addParam("q", "a b")
                .addParam("empty", null)
                .build().getResponse();

        assertEquals(200, response.getHttpCode());
        assertTrue(response.getResult().isSuccess());
        assertEquals(1, response.getResult().getResultObject().getInt("a"));

        new HttpRpcRequest.Builder()
                .setModule("workgenda/users")
                .setMethod("addNote")
                .setPost()
                .addParam("username", "u")
                .addParams("id", Arrays.asList(1, 2))
                .build().getResponse();

        // The module resource resolves to workgenda/operators. A GET puts parameters in the query,
        // with a space as + and a null value left empty. A POST puts them in the body, with one
        // name=value per list item.
        assertEquals(Arrays.asList(
                "GET /workgenda/operators?q=a+b&empty= method=getProfile company=acme auth=Basic dTpw body=",
                "POST /workgenda/users method=addNote company=acme auth=Basic dTpw body=username=u&id=1&id=2"),
                requests);
    }

    @Test
    public void bodiesAreSavedToFilesAndDecodedAsImages() throws Exception {
        File file = File.createTempFile("rpc", ".json");
        // saveFile writes the body, as it was sent, into the file.
        HttpRpcResponse response = new HttpRpcRequest.Builder().setModule("files").build().saveFile(file);
        assertEquals(200, response.getHttpCode());
        assertEquals("{\"success\":true,\"result\":{\"a\":1}}", FileUtils.readFileToString(file, StandardCharsets.UTF_8));

        // Changed before the next request is built, since the handler reads it on each request.
        answer = PNG;
        Bitmap image = new HttpRpcRequest.Builder().setModule("logo").build().getImage();
        assertEquals(16, image.getWidth());
        assertEquals(16, image.getHeight());
    }

    @Test
    public void otherStatusesGiveTheirCodeAndNoResult() throws Exception {
        status = 500;
        HttpRpcResponse response = new HttpRpcRequest.Builder().setModule("fail").build().getResponse();
        assertEquals(500, response.getHttpCode());
        assertNull(response.getResult());

        // A fresh name in the temp directory, which the other temp file is made only to find, so
        // its absence below shows that nothing was written on a 500.
        File file = new File(File.createTempFile("rpc", "dir").getParentFile(), "never-" + System.nanoTime());
        assertEquals(500, new HttpRpcRequest.Builder().setModule("fail").build().saveFile(file).getHttpCode());
        assertFalse(file.exists());
        assertNull(new HttpRpcRequest.Builder().setModule("fail").build().getImage());
    }
}
