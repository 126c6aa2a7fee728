/*
 * Runs a JDK HttpServer on a free loopback port and calls the bridge's android_xmlhttp against it,
 * both asynchronously ("TRUE") and synchronously ("FALSE"). Every request is recorded as its
 * method, X-Token header, Cookie header and body. Every reply sets a session cookie, so a later
 * request can show that cookies are sent back. Async answers reach the page as a javascript: call
 * to AdlerNet.device_callback with the status and a Base64 body. Sync answers come back from the
 * call itself as a JSON string.
 */
package com.obdelix.SAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.obdelix.framework.AdlerJS;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP through the bridge, against a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	HttpServer server;
	String url;
	final List<String> requests = new ArrayList<String>();
	WebView web;
	AdlerJS bridge;

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port; url is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
		web = FlowTest.page(FlowTest.launch().get());
		bridge = FlowTest.bridge(web);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// The handler runs on the server's threads while the tests read the list, so adds to it
		// are synchronized.
		synchronized (requests) {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token")
					+ " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
		}
		exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
		byte[] reply = ("got " + exchange.getRequestMethod() + "\nline two").getBytes(StandardCharsets.UTF_8);
		// Only the /missing path answers 404. The body is the same either way, so the tests can
		// check that error bodies reach the page too.
		exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private String asyncGet(String status) {
		bridge.android_xmlhttp("r1", "GET", url, "TRUE", "[{\"name\":\"X-Token\",\"value\":\"t1\"}]", "");
		FlowTest.idle();
		// DOTALL lets (.*) span any line breaks that Base64.DEFAULT inserts, and the payload is
		// decoded with DEFAULT to match.
		Matcher call = Pattern.compile("javascript:AdlerNet.device_callback\\('r1','" + status + "','(.*)'\\)", Pattern.DOTALL)
				.matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(call.matches());
		return new String(Base64.decode(call.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/** Calls the bridge off the main thread, as a WebView does, while the main looper runs. */
	private String syncPost(String data) throws Exception {
		// The sync call waits on its own thread while this loop idles the main looper every 5 ms.
		// After 10 seconds the assert fails instead of letting the test hang.
		ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
		try {
			Future<String> answer = bridgeThread.submit(
					() -> bridge.android_xmlhttp("r2", "POST", url, "FALSE", "[]", data));
			long deadline = System.currentTimeMillis() + 10000;
			while (!answer.isDone() && System.currentTimeMillis() < deadline) {
				FlowTest.idle();
				Thread.sleep(5);
			}
			assertTrue("the synchronous call returned", answer.isDone());
			return answer.get();
		} finally {
			bridgeThread.shutdownNow();
		}
	}

	@Test
	public void asyncGetAnswersThePageThroughTheCallback() {
		// Each response line comes back ending in a newline, so "line two" gains a trailing "\n".
		assertEquals("got GET\nline two\n", asyncGet("200"));
		// The first request carries no cookie, and GET sends an empty body.
		assertEquals("[GET t1 null ]", requests.toString());
	}

	@Test
	public void syncPostReturnsTheAnswerAndCookiesGoBackToTheServer() throws Exception {
		asyncGet("200");
		JSONObject answer = new JSONObject(syncPost("name=ann"));
		assertEquals(200, answer.getInt("status"));
		assertEquals(4, answer.getInt("readyState"));
		assertEquals("got POST\nline two\n", answer.getString("data"));
		// The second request carries the cookie set by the first reply, which shows cookies are
		// kept between calls.
		assertEquals("POST null session=s1 name=ann", requests.get(1));
	}

	@Test
	public void failedRequestsTellThePageTheirStatus() throws Exception {
		url = url.replace("/items", "/missing");
		assertEquals("got GET\nline two\n", asyncGet("404"));
		// The socket is closed when the try block ends, so nothing listens on that port and the
		// connection fails; the sync answer then reports status 0 and empty data.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			url = "http://127.0.0.1:" + closed.getLocalPort() + "/items";
		}
		JSONObject answer = new JSONObject(syncPost("name=ann"));
		assertEquals(0, answer.getInt("status"));
		assertEquals("", answer.getString("data"));
	}
}
