/*
 * Holds Redis Cluster settings and splits a chosen "host:port" server into host and port at its
 * last colon.
 */
package com.elvalio.common.config;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Data;

/**
 * Redis Cluster settings; each server is "host:port".
 */
@Data
public class Redis {
    private List<String> servers;
    private String password;

    /**
     * Uniform pick; an empty list makes nextInt(0) throw IllegalArgumentException.
     */
    public String getOneServer(){
        return servers.get(ThreadLocalRandom.current().nextInt(servers.size()));
    }

    public String getServerIP(String server){
        return server.substring(0, server.lastIndexOf(':'));
    }

    public int getServerPort(String server){
        return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }
}
