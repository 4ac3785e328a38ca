/*
 * Holds Cassandra connection settings, filled through Lombok setters, and picks one server at
 * random for a connection by splitting its "host:port" text at the last colon.
 */
package com.elvalio.common.config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Data;

/**
 * Cassandra settings; each server is "host:port".
 */
@Data
public class Cassandra {
    private List<String> servers;
    private String user;
    private String password;
    private String database;
    private String datacenter;
    private int replicationFactor;

    public InetSocketAddress getRandomServerAddress(){
        String server = servers.get(ThreadLocalRandom.current().nextInt(servers.size()));
        int colon = server.lastIndexOf(':');
        return new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }
}
