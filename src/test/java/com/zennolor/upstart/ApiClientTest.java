/*
 * Tests how ApiClient turns HTTP replies and JSON bodies into ApiException codes and messages. It
 * also checks when the client sends the Token header, and that the not-logged-in prompt leads to
 * login. A local HttpServer answers with whatever status and body the request URL names, so each
 * case picks its own reply, and it records the Token header of the last request.
 */
package com.zennolor.upstart;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;
import com.zennolor.upstart.model.TokenKeeper;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.main.FeedbackActivity;
import com.zennolor.upstart.ui.main.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ApiClientTest extends AppTestBase {

    private HttpServer local;
    private volatile String token;

    /** A server on its own port: /STATUS?BODY answers that status and body, and keeps the Token header. */
    @Before
    public void startLocal() throws Exception {
        // Port 0 lets the OS choose a free port, which url() reads back; a backlog of 0 means the
        // system default.
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            // Written on the server's thread and read by the test, hence the volatile field; a
            // request without the header stores null.
            token = exchange.getRequestHeaders().getFirst("Token");
            String query = exchange.getRequestURI().getRawQuery();
            // The raw query is the URL-encoded body, so decoding it gives the reply text; for
            // example, "?hello" answers "hello".
            byte[] body = URLDecoder.decode(query == null ? "" : query, "UTF-8").getBytes(StandardCharsets.UTF_8);
            // The path after the slash is the status, so "/404" answers 404. A length of -1 tells
            // HttpServer that no body follows, which is used when the body is empty.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)),
                    body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        local.start();
    }

    @After
    public void stopLocal() {
        local.stop(0);
    }

    /**
     * Encoding keeps the quotes, braces and colons of JSON bodies intact in the query.
     */
    private String url(int status, String body) throws Exception {
        return "http://127.0.0.1:" + local.getAddress().getPort() + "/" + status + "?" + URLEncoder.encode(body, "UTF-8");
    }

    /**
     * Passes only if get throws an ApiException with exactly this code and message. fail(url) runs
     * only when nothing was thrown.
     */
    private void fails(String url, int code, String message) {
        try {
            ApiClient.getInstance(app).get(url);
            fail(url);
        } catch (ApiException e) {
            assertEquals(url, code, e.getCode());
            assertEquals(url, message, e.getMessage());
        }
    }

    @Test
    public void repliesMapToCodesAndMessages() throws Exception {
        // The expected mapping: a non-200 status gives that status as the code. An UNLOGIN body
        // gives 403, with resultMsg or a default message. An ERROR body gives 400 in the same way.
        // A body that is not JSON gives 20001.
        fails("https://api.example/api/nothing", 500, "服务器错误");
        fails(url(404, "nope"), 404, "未知错误");
        fails(url(200, "{\"resultCode\":\"UNLOGIN\",\"resultMsg\":\"会话过期\"}"), 403, "会话过期");
        fails(url(200, "{\"resultCode\":\"UNLOGIN\"}"), 403, "请先登录");
        fails(url(200, "{\"resultCode\":\"ERROR\",\"resultMsg\":\"验证码错误\"}"), 400, "验证码错误");
        fails(url(200, "{\"resultCode\":\"ERROR\"}"), 400, "未知错误");
        fails(url(200, "hello"), 20001, "数据解析错误");
        int closed;
        // Binding port 0 and then closing the socket leaves a port with nothing listening. The
        // connection is refused, and that yields the network failure code 99999.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        fails("http://127.0.0.1:" + closed + "/200", 99999, "网络连接失败，请检查网络");

        ApiClient client = ApiClient.getInstance(app);
        // getBase and postBase return the raw body without checking resultCode, so replies that
        // make get fail come back as text. get returns the body itself when resultCode is OK.
        assertEquals("hello", client.getBase(url(200, "hello")));
        assertEquals("{\"resultCode\":\"UNLOGIN\"}", client.postBase(url(200, "{\"resultCode\":\"UNLOGIN\"}"), "{}"));
        assertEquals("{\"resultCode\":\"OK\"}", client.get(url(200, "{\"resultCode\":\"OK\"}")));
    }

    @Test
    public void tokenHeaderOnlyWithValidSession() throws Exception {
        ApiClient client = ApiClient.getInstance(app);
        TokenKeeper keeper = new TokenKeeper();
        // An empty token is not a valid session, so no Token header is sent and the server records
        // null.
        keeper.token = "";
        TokenKeeper.keep(app, keeper);
        client.postBase(url(200, "x"));
        assertNull(token);
        // The same client picks up the newly kept token, so it reads the stored session for each
        // request.
        keeper.token = "t-1";
        TokenKeeper.keep(app, keeper);
        client.postBase(url(200, "x"));
        assertEquals("t-1", token);
    }

    @Test
    public void notLoggedInPromptOpensLogin() throws Exception {
        // This test never logs in, so sending feedback should end in the login prompt.
        FeedbackActivity feedback = open(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("好玩");
        feedback.findViewById(R.id.btn_feedback).performClick();
        // The prompt follows a background request, so the looper runs until the latest dialog is a
        // MaterialDialog with the prompt text.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "您还没有登录，请先登录。".equals(String.valueOf(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the prompt must start LoginActivity from the feedback screen.
        assertEquals(LoginActivity.class.getName(), started(feedback).getComponent().getClassName());
    }
}
