package com.lorlerel.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.lorlerel.session.FilterServer.Bean;
import com.lorlerel.session.RedisSessionFilter.GsonSerializer;

public class GsonSerializerTest {

	final GsonSerializer gson = new GsonSerializer();

	@Test
	public void primitivesComeBackAsStringsAndObjectsAsTheirClass() {
		Bean bean = new Bean();
		bean.name = "alice";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("count", 3);
		map.put("admin", true);
		map.put("bean", bean);
		map = gson.deserialize(gson.serialize(map));
		assertEquals("3", map.get("count"));
		assertEquals("true", map.get("admin"));
		assertEquals("alice", ((Bean) map.get("bean")).name);
	}

	@Test
	public void unknownClassNameLeavesJsonObject() {
		Object value = gson.deserialize("{\"a\":{\"x\":1,\"FULL_CLASS_NAME\":\"com.example.Missing\"}}").get("a");
		assertTrue(value instanceof JsonObject);
		assertEquals(1, ((JsonObject) value).get("x").getAsInt());
	}
}
