/*
 * Keeps a set of Redis Cluster node addresses, learned from one seed node, and a queue of idle
 * JedisCluster connections built on that set. loadClusterNodes must run before the first
 * getClusterConnection, since new connections start from whatever nodes it found.
 * getClusterConnection reuses an idle connection when one is queued. freeConnection returns a
 * connection to the queue, or closes it once the queue is full. onClose closes whatever is still
 * idle.
 */
package com.solnetro.redis.cluster;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;

/**
 * Learns a Redis Cluster's nodes from one seed node and hands out JedisCluster connections over
 * them, keeping up to maxIdleConnections freed ones for reuse.
 */
public class ClusterObserver
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterObserver.class);
	private final HostAndPort seed;
	private final JedisClientConfig clientConfig;
	private final int maxIdleConnections;
	private final Set<HostAndPort> clusterNodes = new HashSet<>();
	private final LinkedBlockingQueue<JedisCluster> idleConnections = new LinkedBlockingQueue<>();

	public ClusterObserver(String host, int port, String password, int maxIdleConnections)
	{
		this.seed = new HostAndPort(host, port);
		this.clientConfig = DefaultJedisClientConfig.builder().password(password).build();
		this.maxIdleConnections = maxIdleConnections;
	}

	/**
	 * Reads CLUSTER NODES from the seed; each line's second field is "host:port@busport".
	 */
	public void loadClusterNodes()
	{
		try (Jedis jedis = new Jedis(this.seed, this.clientConfig))
		{
			// Cleared first so that nodes gone from the cluster drop out of the set.
			this.clusterNodes.clear();
			for (String line : jedis.clusterNodes().split("\n"))
			{
				String[] fields = line.trim().split(" ");
				// Skips blank lines, such as one left by a trailing newline.
				if (fields.length > 1)
				{
					this.clusterNodes.add(HostAndPort.from(fields[1].split("[@,]")[0]));
				}
			}
			LOGGER.info("[ClusterObserver] cluster nodes: " + this.clusterNodes);
		}
	}

	public JedisCluster getClusterConnection()
	{
		JedisCluster connection = this.idleConnections.poll();
		if (connection == null)
		{
			connection = new JedisCluster(this.clusterNodes, this.clientConfig);
		}
		return connection;
	}

	public void freeConnection(JedisCluster connection)
	{
		// With maxIdleConnections at 0, every freed connection is closed.
		if (this.idleConnections.size() >= this.maxIdleConnections)
		{
			connection.close();
		}
		else
		{
			this.idleConnections.offer(connection);
		}
	}

	/**
	 * Only queued connections are closed; connections still handed out are not tracked.
	 */
	public void onClose()
	{
		JedisCluster connection;
		while ((connection = this.idleConnections.poll()) != null)
		{
			connection.close();
		}
	}
}
