/*
 * Drives SDKUtil against a local GameServer that echoes the method, query and body it receives.
 * Each request reports to one listener, which puts its result into a queue, so a test waits for
 * the answer and compares the whole string. Metadata lookup and the JSON map helpers are checked
 * directly.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdaro.gameserver.GameServer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKUtilTest {
	private GameServer server;
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	/**
	 * A blocking queue lets a test wait for a callback that may come after the request call has
	 * returned.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final SDKUtil.OnResponseListner listener = new SDKUtil.OnResponseListner() {
		@Override
		public void onSucess(String responseStr) {
			answers.add("ok " + responseStr);
		}

		@Override
		public void onError(String error) {
			answers.add("error " + error);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Creating MainActivity sets UnityPlayer.currentActivity, as it is set in the game.
		Robolectric.buildActivity(MainActivity.class).setup();
		server = new GameServer();
		params.put("a", "1");
		params.put("b", "2");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String answer() throws InterruptedException {
		// Gives null after ten seconds with no callback, so a request that never answers fails the
		// assertion and does not hang.
		return answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void getMetaDataReadsTheNamedKey() {
		assertEquals("placeholder-appkey", SDKUtil.getMetaData("UMENG_APPKEY"));
		assertNull(SDKUtil.getMetaData("NO_SUCH_KEY"));
	}

	@Test
	public void getRequestSendsAGetWithTheParamsInTheQuery() throws Exception {
		SDKUtil.getRequest(server.url(), params, "UTF-8", listener);
		// The LinkedHashMap keeps a before b, so the echoed query has a fixed order.
		assertEquals("ok method=GET query=a=1&b=2 body=", answer());

		SDKUtil.getRequest(server.url(), null, "UTF-8", listener);
		// With null params no query is sent, and the server prints the missing raw query as null.
		assertEquals("ok method=GET query=null body=", answer());
	}

	@Test
	public void postRequestSendsTheParamsAsTheBody() throws Exception {
		SDKUtil.postRequest(server.url(), params, "UTF-8", listener);
		assertEquals("ok method=POST query=null body=a=1&b=2", answer());
	}

	@Test
	public void failuresReachOnError() throws Exception {
		// Swapping the path makes the server answer 404; onError receives the status message.
		SDKUtil.getRequest(server.url().replace(GameServer.PATH, "/missing"),
				null, "UTF-8", listener);
		assertEquals("error Not Found", answer());

		// Once the server is stopped, the connection is refused and the exception text reaches
		// onError.
		server.stop();
		SDKUtil.postRequest(server.url(), null, "UTF-8", listener);
		assertTrue(answer().startsWith("error java.net.ConnectException"));
	}

	@Test
	public void jsonToAndFromAFlatMap() {
		// The number 2 comes back as the string "2", and text that is not JSON gives an empty map
		// instead of an error.
		HashMap<String, String> map = SDKUtil.strToMap("{\"a\":\"1\",\"b\":2}");
		assertEquals("1", map.get("a"));
		assertEquals("2", map.get("b"));
		assertEquals(map, SDKUtil.strToMap(SDKUtil.mapToStr(map)));
		assertTrue(SDKUtil.strToMap("not json").isEmpty());
	}
}
