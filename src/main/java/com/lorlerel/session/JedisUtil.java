/*
 * Parses the connection settings and runs Redis commands on a standalone pool, a sentinel pool or
 * a cluster, whichever the caller has set. Callers wrap their work in a Callback that receives a
 * borrowed Jedis, and the public exec chooses the target: the cluster first, then the pool, then
 * the sentinel pool. On a cluster, a MOVED reply is followed to the node it names. close releases
 * whichever connections were set.
 */
package com.lorlerel.session;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.util.Pool;

/**
 * 解析初始化参数，在单机版、哨兵版或集群版的连接上执行命令
 */
public class JedisUtil {

	public interface Callback<T> {
		T execute(Jedis jedis);
	}

	/**
	 * Whitespace-only counts as blank, so "  " gives true just as null does.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * 返回第一个非空参数，都为空时返回null
	 */
	public static String firstNonBlank(String... strs) {
		// The first match is returned as given, untrimmed; for example (null, " ", "a") gives "a".
		for (String str : strs) {
			if (!isBlank(str)) {
				return str;
			}
		}
		return null;
	}

	/**
	 * 解析hostAndPorts：host:port,host:port
	 */
	public static Set<HostAndPort> nodes(String hostAndPorts) {
		// Blank input gives null rather than an empty set, so callers must check for null.
		if (isBlank(hostAndPorts)) {
			return null;
		}
		Set<HostAndPort> nodes = new HashSet<HostAndPort>();
		// Empty or blank segments, such as the tail of "h:1,", are skipped, and duplicate nodes
		// collapse in the set.
		for (String hostAndPort : hostAndPorts.split(",")) {
			if (!isBlank(hostAndPort)) {
				nodes.add(HostAndPort.parseString(hostAndPort.trim()));
			}
		}
		return nodes;
	}

	/**
	 * Turns each node back into "host:port" text, the form JedisSentinelPool takes; nodes must not
	 * be null.
	 */
	public static Set<String> sentinels(Set<HostAndPort> nodes) {
		Set<String> sentinels = new HashSet<String>();
		for (HostAndPort node : nodes) {
			sentinels.add(node.toString());
		}
		return sentinels;
	}

	/**
	 * 从已设置的连接池借出jedis执行callback，执行后归还
	 */
	public static <T> T exec(JedisPool pool, JedisSentinelPool sentinel, JedisCluster cluster, Callback<T> callback) {
		if (cluster != null) {
			// Starts on the pool of whichever node the map iterates first; if the key's slot lives
			// elsewhere, the MOVED reply redirects the call.
			return exec(cluster.getClusterNodes().values().iterator().next(), cluster, callback);
		}
		// When both are set the plain pool wins; cluster is passed as null because no redirect
		// applies here.
		return exec(pool != null ? pool : sentinel, null, callback);
	}

	/**
	 * 集群版的key可能在任一主节点上，节点返回MOVED时转到它指定的节点执行
	 */
	private static <T> T exec(Pool<Jedis> pool, JedisCluster cluster, Callback<T> callback) {
		// try-with-resources returns the Jedis to its pool before any redirect runs, so at most
		// one connection is held at a time.
		try (Jedis jedis = pool.getResource()) {
			return callback.execute(jedis);
		} catch (JedisMovedDataException e) {
			// The node map is keyed by "host:port", the same text HostAndPort.toString gives for
			// the target, and the recursion follows each further redirect in turn.
			return exec(cluster.getClusterNodes().get(e.getTargetNode().toString()), cluster, callback);
		}
	}

	/**
	 * Each pool is closed on its own, and the ones left null are skipped.
	 */
	public static void close(JedisPool pool, JedisSentinelPool sentinel, JedisCluster cluster) {
		if (pool != null) {
			pool.close();
		}
		if (sentinel != null) {
			sentinel.close();
		}
		if (cluster != null) {
			cluster.close();
		}
	}
}
