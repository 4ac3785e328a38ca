/*
 * Holds one process-wide ClusterObserver and lends out its JedisCluster connections: callers take
 * one with getJedisCluster and hand it back through freeConnection.
 */
package com.elvalio.common.redis;

import com.solnetro.redis.cluster.ClusterObserver;
import com.elvalio.common.config.Redis;

import redis.clients.jedis.JedisCluster;

public class RedisConnector {

    private static volatile RedisConnector connector = null;

    private final ClusterObserver clusterObserver;

    /**
     * Double-checked locking on the volatile field builds the instance once. config is read only
     * by the first call that creates it, and later arguments are ignored.
     */
    public static RedisConnector getConnector(Redis config){
        if (connector == null) {
            synchronized (RedisConnector.class) {
                if (connector == null)
                    connector = new RedisConnector(config);
            }
        }

        return connector;
    }

    private RedisConnector(Redis config){
        String server = config.getOneServer();
        // The cluster is reached through one server picked by the config, and its nodes are loaded
        // before the constructor returns.
        this.clusterObserver = new ClusterObserver(config.getServerIP(server), config.getServerPort(server), config.getPassword(), 10);
        this.clusterObserver.loadClusterNodes();
    }

    public JedisCluster getJedisCluster(){
        return this.clusterObserver.getClusterConnection();
    }

    public void freeConnection(JedisCluster connection){
        clusterObserver.freeConnection(connection);
    }

    public void close(){
        this.clusterObserver.onClose();
    }
}
