/*
 * Sets up the Cassandra keyspace and tables, seeds three users straight into Cassandra, then
 * drives UserRepository through a lookup, an update and buddy-list changes, printing each result.
 * The keyspace must exist before the connector hands out sessions, and the tables must exist
 * before the inserts run. The repository only reads vbPin and vbClient, so those rows are written
 * here directly with the session. Both connectors are closed at the end.
 */
package example;

import com.datastax.oss.driver.api.core.CqlSession;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.cassandra.CassandraCreateDatabase;
import com.elvalio.common.cassandra.CassandraInitializeTables;
import com.elvalio.common.config.Cassandra;
import com.elvalio.common.config.Redis;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.repository.UserRepository;

import java.time.Instant;
import java.util.List;

/**
 * A calling service's part, against the servers that stubs/start runs: settings, keyspace and
 * tables, three users written as vbPin and vbClient rows, then the user and buddy-list calls.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Cassandra cassandraConfig = new Cassandra();
        cassandraConfig.setServers(List.of("127.0.0.1:9042"));
        cassandraConfig.setUser("cassandra");
        cassandraConfig.setPassword("cassandra");
        cassandraConfig.setDatabase("example");
        cassandraConfig.setDatacenter("datacenter1");
        cassandraConfig.setReplicationFactor(1);
        Redis redisConfig = new Redis();
        redisConfig.setServers(List.of("127.0.0.1:6380"));
        redisConfig.setPassword("redis-test-password");

        CassandraCreateDatabase.createDatabase(cassandraConfig);
        CassandraConnector cassandra = CassandraConnector.getConnector(cassandraConfig);
        RedisConnector redis = RedisConnector.getConnector(redisConfig);
        CqlSession session = cassandra.getConnection();
        CassandraInitializeTables.createTables(session);
        // Another part of the back end writes users; the library only reads them.
        String[] users = {"8801710000001", "8801710000002", "8801710000003"};
        // User i gets account ID 100 + i and password "secret" + i, so the three users are
        // 100/"secret0", 101/"secret1" and 102/"secret2". The account ID links each vbPin row to
        // its vbClient row.
        for (int i = 0; i < users.length; i++) {
            session.execute("INSERT INTO vbPin (pinNO, pinAccountID, onlineStatus, note, pinLastRegistrationTime) VALUES (?, ?, ?, ?, ?)",
                    users[i], 100L + i, "online", "hello", Instant.now());
            session.execute("INSERT INTO vbClient (clAccountID, clBillingPassword) VALUES (?, ?)", 100L + i, "secret" + i);
        }
        // The session goes back to the connector before the repository takes its own connections.
        cassandra.freeConnection(session);

        UserRepository repository = new UserRepository(redis, cassandra);
        UserDTO user = repository.getUserByUsername(users[0]);
        System.out.println("user: " + user);
        user.setNote("in a meeting");
        repository.updateUserInfo(user);
        System.out.println("updated: " + repository.getUserByUsername(users[0]));
        // The last number has no vbPin row, so it is kept only in the pending list and left out of
        // the returned set of added users.
        System.out.println("added: " + repository.processAndAddBuddyList(users[0], new String[]{users[1], users[2], "8801799999999"}));
        System.out.println("removed: " + repository.processAndRemoveBuddyList(users[0], new String[]{users[2]}));
        System.out.println("buddies: " + repository.getUserBuddyList(users[0]));
        System.out.println("pending buddies: " + repository.getUserPendingBuddyList(users[0]));

        cassandra.close();
        redis.close();
    }
}
