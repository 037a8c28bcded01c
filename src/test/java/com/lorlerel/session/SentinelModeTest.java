/*
 * Connects the filter through two sentinels to master "mymaster", runs three sessions and checks
 * that each key exists on the master at 6380, which shows the writes reached the master the
 * sentinels report.
 */
package com.lorlerel.session;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 哨兵版：redis/start.sh 启动的两个哨兵 26379、26380，监控主节点 6380（mymaster）
 */
public class SentinelModeTest {

	@Test
	public void sessionsRoundTripThroughSentinelMaster() throws Exception {
		FilterServer server = new FilterServer("prefix", "test:sentinel:", "sentinelMaster", "mymaster",
				"hostAndPorts", "127.0.0.1:26379,127.0.0.1:26380");
		try (Jedis master = new Jedis("127.0.0.1", 6380)) {
			for (String id : server.roundTrips(3)) {
				assertTrue(master.exists("test:sentinel:" + id));
			}
		} finally {
			server.stop();
		}
	}
}
