/*
 * Checks that GsonSerializer round-trips a session attribute map and gives each value back as its
 * own Java type: Integer and Long, Boolean, a numeric-looking string, a Bean, lists and an array.
 * It also checks that an object tagged with a class that cannot be loaded comes back as a raw
 * JsonObject.
 */
package com.lorlerel.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.lorlerel.session.FilterServer.Bean;
import com.lorlerel.session.RedisSessionFilter.GsonSerializer;

public class GsonSerializerTest {

	final GsonSerializer serializer = new GsonSerializer();

	@Test
	public void valuesComeBackAsTheirClass() {
		Bean bean = new Bean();
		bean.name = "alice";
		Map<String, Object> map = new HashMap<String, Object>();
		// Integer 3 and Long 3 must stay distinct, since plain JSON numbers would lose the
		// difference.
		map.put("count", 3);
		map.put("total", 3L);
		map.put("admin", true);
		// The string "3" must not come back as a number.
		map.put("name", "3");
		map.put("bean", bean);
		map = serializer.deserialize(serializer.serialize(map));
		assertEquals(3, map.get("count"));
		assertEquals(3L, map.get("total"));
		assertEquals(true, map.get("admin"));
		assertEquals("3", map.get("name"));
		assertEquals("alice", ((Bean) map.get("bean")).name);
	}

	@Test
	public void listsAndArraysComeBack() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list", new ArrayList<String>(Arrays.asList("a", "b")));
		// Arrays.asList yields a fixed-size list whose class differs from ArrayList, and it must
		// still equal ["c"].
		map.put("fixed", Arrays.asList("c"));
		map.put("array", new String[] {"d"});
		map = serializer.deserialize(serializer.serialize(map));
		assertEquals(Arrays.asList("a", "b"), map.get("list"));
		assertEquals(Arrays.asList("c"), map.get("fixed"));
		assertArrayEquals(new String[] {"d"}, (String[]) map.get("array"));
	}

	@Test
	public void unknownClassNameLeavesJsonObject() {
		// The JSON names a class that cannot be loaded in FULL_CLASS_NAME, so the value must stay
		// a JsonObject with x still readable.
		Object value = serializer.deserialize("{\"a\":{\"x\":1,\"FULL_CLASS_NAME\":\"com.example.Missing\"}}").get("a");
		assertTrue(value instanceof JsonObject);
		assertEquals(1, ((JsonObject) value).get("x").getAsInt());
	}
}
