/*
 * Runs twelve sessions through the filter against the three-master cluster, then asks each master
 * directly for keys under the test prefix. Every session id must be found once across the masters,
 * and more than one master must hold keys, which shows the writes followed MOVED redirects.
 */
package com.lorlerel.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 集群版：redis/start.sh 启动的三个主节点 7000-7002
 */
public class ClusterModeTest {

	@Test
	public void sessionsRoundTripOnSeveralMasters() throws Exception {
		FilterServer server = new FilterServer("prefix", "test:cluster:",
				"hostAndPorts", "127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002");
		try {
			List<String> ids = server.roundTrips(12);
			int found = 0, nodesWithKeys = 0;
			// KEYS only lists a node's own keys, so each master is queried separately and its
			// counts are summed.
			for (int port = 7000; port <= 7002; port++) {
				try (Jedis node = new Jedis("127.0.0.1", port)) {
					Set<String> keys = node.keys("test:cluster:*");
					int onNode = 0;
					for (String id : ids) {
						onNode += keys.contains("test:cluster:" + id) ? 1 : 0;
					}
					found += onNode;
					nodesWithKeys += onNode > 0 ? 1 : 0;
				}
			}
			assertEquals(ids.size(), found);
			// Twelve keys hashed over three masters' slots make it unlikely that all of them land
			// on one node.
			assertTrue(nodesWithKeys > 1);
		} finally {
			server.stop();
		}
	}
}
