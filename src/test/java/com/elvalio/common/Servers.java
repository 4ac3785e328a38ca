/*
 * Gives tests the Cassandra and Redis settings for the local servers, using the common_test
 * keyspace, and writes a user the way the repository expects to find one.
 */
package com.elvalio.common;

import com.datastax.oss.driver.api.core.CqlSession;
import com.elvalio.common.config.Cassandra;
import com.elvalio.common.config.Redis;

import java.time.Instant;
import java.util.List;

/**
 * Settings for the servers that stubs/start runs, and the vbPin and vbClient rows that another
 * part of the back end writes.
 */
public class Servers {
    public static final String KEYSPACE = "common_test";

    public static Cassandra cassandra(){
        Cassandra config = new Cassandra();
        config.setServers(List.of("127.0.0.1:9042"));
        config.setUser("cassandra");
        config.setPassword("cassandra");
        config.setDatabase(KEYSPACE);
        config.setDatacenter("datacenter1");
        config.setReplicationFactor(1);
        return config;
    }

    public static Redis redis(){
        Redis config = new Redis();
        config.setServers(List.of("127.0.0.1:6380"));
        config.setPassword("redis-test-password");
        return config;
    }

    /**
     * The vbPin row is keyed by username and the vbClient row by account ID, which links the two
     * rows. The fixed time of 1,700,000,000,000 ms lets tests assert lastOnlineTime exactly.
     */
    public static void writeUser(CqlSession session, String username, long accountID, String note, String password){
        session.execute("INSERT INTO vbPin (pinNO, pinAccountID, onlineStatus, note, pinLastRegistrationTime) VALUES (?, ?, ?, ?, ?)",
                username, accountID, "online", note, Instant.ofEpochMilli(1_700_000_000_000L));
        session.execute("INSERT INTO vbClient (clAccountID, clBillingPassword) VALUES (?, ?)", accountID, password);
    }
}
