/*
 * Runs the filter against the standalone Redis at 6379, with one shared FilterServer and a direct
 * Jedis that inspects the keys PREFIX+id. Each test starts as a fresh client by clearing the
 * cookie. The tests cover id and cookie creation, saving and removing attributes, expiry refresh,
 * invalidation, unknown ids and object attributes.
 */
package com.lorlerel.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorlerel.session.FilterServer.Response;

import redis.clients.jedis.Jedis;

/**
 * 单机版：redis/start.sh 启动的 127.0.0.1:6379
 */
public class RedisSessionFilterTest {

	static final String PREFIX = "test:session:";
	static FilterServer server;
	static Jedis jedis;

	@BeforeClass
	public static void start() throws Exception {
		// maxInactiveInterval 600 is the TTL the tests expect in seconds, and cookieContextPath
		// /app must appear as Path=/app.
		server = new FilterServer("prefix", PREFIX, "sessionCookieName", "SID", "cookieContextPath", "/app",
				"maxInactiveInterval", "600", "host", "127.0.0.1", "port", "6379");
		jedis = new Jedis("127.0.0.1", 6379);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		jedis.close();
	}

	@Before
	public void newClient() {
		server.cookie = null;
	}

	@Test
	public void firstGetSessionCreatesIdAndCookie() throws Exception {
		Response response = server.get("");
		String id = FilterServer.id(response);
		// A new id is 32 characters long.
		assertEquals(32, id.length());
		assertTrue(response.setCookie, response.setCookie.startsWith("SID=" + id + ";"));
		assertTrue(response.setCookie, response.setCookie.contains("Path=/app"));
		assertTrue(response.setCookie, response.setCookie.contains("HttpOnly"));
		// With no cookie sent, a second request must get a different id.
		server.cookie = null;
		assertNotEquals(id, FilterServer.id(server.get("")));
	}

	@Test
	public void attributesAreSavedReloadedAndRemoved() throws Exception {
		String id = FilterServer.id(server.get("name=user&value=alice"));
		String key = PREFIX + id;
		assertTrue(jedis.get(key), jedis.get(key).contains("\"user\":\"alice\""));
		long ttl = jedis.ttl(key);
		// Allows up to ten seconds to pass between the save and the TTL read.
		assertTrue("ttl " + ttl, ttl > 590 && ttl <= 600);

		Response response = server.get("name=role&value=admin");
		// A request for an existing session sets no new cookie.
		assertNull(response.setCookie);
		assertEquals("id=" + id + "\nrole=admin\nuser=alice\n", response.body);

		assertEquals("id=" + id + "\nrole=admin\n", server.get("remove=user").body);
		assertFalse(jedis.get(key).contains("user"));
		// An empty value removes role, the last attribute, and the Redis key must then be deleted
		// outright.
		assertEquals("id=" + id + "\n", server.get("name=role&value=").body);
		assertFalse(jedis.exists(key));
	}

	@Test
	public void requestWithoutChangesRefreshesExpiry() throws Exception {
		String key = PREFIX + FilterServer.id(server.get("name=user&value=alice"));
		// After the TTL is cut to 5 seconds, a plain read must reset it above 590, so requests
		// without changes still refresh expiry.
		jedis.expire(key, 5);
		assertEquals("user=alice", server.get("").body.split("\n")[1]);
		assertTrue(jedis.ttl(key) > 590);
	}

	@Test
	public void invalidateDeletesKeyAndCookie() throws Exception {
		String key = PREFIX + FilterServer.id(server.get("name=user&value=alice"));
		Response response = server.get("invalidate=1");
		assertFalse(jedis.exists(key));
		assertTrue(response.setCookie, response.setCookie.startsWith("SID=" + key.substring(PREFIX.length())));
		// Max-Age=0 makes the client drop the cookie.
		assertTrue(response.setCookie, response.setCookie.contains("Max-Age=0"));
	}

	@Test
	public void unknownSessionIdGetsNewSession() throws Exception {
		// A well-formed id that Redis does not hold must not be adopted; a new id and cookie are
		// issued instead.
		server.cookie = "SID=0123456789abcdef0123456789abcdef";
		Response response = server.get("");
		String id = FilterServer.id(response);
		assertNotEquals("0123456789abcdef0123456789abcdef", id);
		assertTrue(response.setCookie, response.setCookie.startsWith("SID=" + id + ";"));
	}

	@Test
	public void objectAttributeComesBackAsItsClass() throws Exception {
		server.get("bean=alice");
		// Index 1 skips the id line, and the value must print as a Bean, not as raw JSON.
		assertEquals("bean=Bean(alice)", server.get("").body.split("\n")[1]);
	}
}
