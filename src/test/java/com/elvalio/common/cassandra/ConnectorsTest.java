/*
 * Checks the connectors against live servers: keyspace and table creation, connector reuse for
 * equal settings, the session lifecycle, failure on an unreachable Cassandra, and reuse of a freed
 * Redis cluster connection.
 */
package com.elvalio.common.cassandra;

import static org.junit.jupiter.api.Assertions.*;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.elvalio.common.Servers;
import com.elvalio.common.config.Cassandra;
import com.elvalio.common.redis.RedisConnector;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

class ConnectorsTest {

    @Test
    void createsKeyspaceAndTablesAndPoolsSessions() throws Exception {
        CassandraCreateDatabase.createDatabase(Servers.cassandra());
        // The second call must also succeed, so creating the keyspace can be repeated.
        CassandraCreateDatabase.createDatabase(Servers.cassandra());
        CassandraConnector connector = CassandraConnector.getConnector(Servers.cassandra());
        // A fresh but equal settings object still yields the same connector.
        assertSame(connector, CassandraConnector.getConnector(Servers.cassandra()));
        CqlSession first = connector.getConnection();
        CqlSession second = connector.getConnection();
        assertNotSame(first, second);
        // Sessions open in the configured keyspace.
        assertEquals(Servers.KEYSPACE, first.getKeyspace().orElseThrow().asInternal());

        connector.createTables(first);
        // refreshSchema makes the new tables visible. The names are lower case because unquoted
        // CQL identifiers are folded to lower case.
        KeyspaceMetadata keyspace = first.refreshSchema().getKeyspace(Servers.KEYSPACE).orElseThrow();
        for (String table : new String[]{"vbclient", "vbpin", "vbbuddylist"}) {
            assertTrue(keyspace.getTable(CqlIdentifier.fromInternal(table)).isPresent(), table);
        }

        connector.freeConnection(first);
        connector.freeConnection(second);
        connector.close();
        // Closing the connector also closes the sessions that were freed to it.
        assertTrue(first.isClosed() && second.isClosed());

        Cassandra unreachable = Servers.cassandra();
        unreachable.setServers(List.of("127.0.0.1:1"));
        CassandraConnector failing = CassandraConnector.getConnector(unreachable);
        // Port 1 has no server, so getConnector succeeds and the failure only appears as
        // IllegalStateException from getConnection, within 60 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(IllegalStateException.class, failing::getConnection));
        failing.close();
    }

    @Test
    void redisConnectionReachesTheCluster() {
        RedisConnector connector = RedisConnector.getConnector(Servers.redis());
        JedisCluster connection = connector.getJedisCluster();
        connection.set("connectors-test:key", "value");
        connector.freeConnection(connection);
        JedisCluster again = connector.getJedisCluster();
        // The freed connection is handed out again rather than a new one.
        assertSame(connection, again);
        assertEquals("value", again.get("connectors-test:key"));
        connector.freeConnection(again);
    }
}
