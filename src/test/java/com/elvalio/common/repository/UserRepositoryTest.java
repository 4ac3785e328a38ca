/*
 * Runs UserRepository against live Cassandra and Redis, with users written straight into Cassandra
 * through Servers.writeUser. A lookup fills the Redis entry "<username>:user:dto" from vbPin and
 * vbClient. Later lookups return that entry even after Cassandra changes, unless its
 * lastSyncTimeWithDB is over a week old, in which case it is reloaded. Updates go to both stores.
 * Buddy lists keep known users in the buddy list and every requested name in the pending list. The
 * static connectors and session are opened once in connect and shared by all tests.
 */
package com.elvalio.common.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.elvalio.common.Servers;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.cassandra.CassandraCreateDatabase;
import com.elvalio.common.cassandra.CassandraInitializeTables;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.util.TimeUtil;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

class UserRepositoryTest {
    // Names unique to this run, since the Redis cache outlives Cassandra's rows.
    private static final String RUN = Long.toString(System.currentTimeMillis());
    private static CassandraConnector cassandra;
    private static RedisConnector redis;
    private static UserRepository repository;
    private static CqlSession session;

    @BeforeAll
    static void connect() throws Exception {
        CassandraCreateDatabase.createDatabase(Servers.cassandra());
        cassandra = CassandraConnector.getConnector(Servers.cassandra());
        redis = RedisConnector.getConnector(Servers.redis());
        repository = new UserRepository(redis, cassandra);
        session = cassandra.getConnection();
        CassandraInitializeTables.createTables(session);
    }

    /**
     * Each user gets "pw" plus its account ID as password, so alice with 11 has "pw11".
     */
    private static String user(String name, long accountID){
        String username = name + RUN;
        Servers.writeUser(session, username, accountID, "note of " + name, "pw" + accountID);
        return username;
    }

    /**
     * Writes to Cassandra only, leaving any cached copy as it was.
     */
    private static void setNote(String username, String note){
        session.execute("UPDATE vbPin SET note = ? WHERE pinNO = ?", note, username);
    }

    @Test
    void looksUsersUpInCacheThenCassandra() throws Exception {
        String alice = user("alice", 11);
        // Nothing is cached yet, so this reads Cassandra. The password comes from vbClient and
        // lastOnlineTime from pinLastRegistrationTime.
        UserDTO fromDb = repository.getUserByUsername(alice);
        assertEquals(11, fromDb.getAccountID());
        assertEquals("note of alice", fromDb.getNote());
        assertEquals("pw11", fromDb.getPassword());
        assertEquals(1_700_000_000_000L, fromDb.getLastOnlineTime());

        setNote(alice, "changed in Cassandra");
        // The cached entry wins over the newer Cassandra note.
        assertEquals(fromDb, repository.getUserByUsername(alice));

        // A sync time one week and one second old makes the stored entry stale, so the next lookup
        // reloads from Cassandra.
        fromDb.setLastSyncTimeWithDB(System.currentTimeMillis() - TimeUtil.WEEK - 1000);
        JedisCluster connection = redis.getJedisCluster();
        connection.set(alice + ":user:dto", fromDb.getJsonString());
        redis.freeConnection(connection);
        assertEquals("changed in Cassandra", repository.getUserByUsername(alice).getNote());

        // A name with no vbPin row gives null, not an exception.
        assertNull(repository.getUserByUsername("nobody" + RUN));
    }

    @Test
    void updatesCacheAndCassandra() throws Exception {
        String bob = user("bob", 12);
        UserDTO user = repository.getUserByUsername(bob);
        user.setNote("away");
        user.setOnlineStatus("offline");
        user.setLastOnlineTime(1_800_000_000_000L);
        repository.updateUserInfo(user);

        // Cassandra's note is overwritten, yet the lookup still returns the updated cached user.
        setNote(bob, "ignored while cached");
        assertEquals(user, repository.getUserByUsername(bob));
        // updateUserInfo also wrote the status, and wrote lastOnlineTime into
        // pinLastRegistrationTime.
        Row row = session.execute("SELECT onlineStatus, pinLastRegistrationTime FROM vbPin WHERE pinNO = ?", bob).one();
        assertEquals("offline", row.getString("onlineStatus"));
        assertEquals(1_800_000_000_000L, row.getInstant("pinLastRegistrationTime").toEpochMilli());
    }

    @Test
    void addsAndRemovesBuddies() throws Exception {
        String owner = user("owner", 20), carol = user("carol", 21), dave = user("dave", 22), unknown = "unknown" + RUN;
        // An owner with no user record gives null instead of a set.
        assertNull(repository.processAndAddBuddyList("nobody" + RUN, new String[]{carol}));

        // The returned set holds only names that resolve to users, so unknown is left out.
        Set<UserDTO> added = repository.processAndAddBuddyList(owner, new String[]{carol, dave, unknown});
        assertEquals(Set.of(carol, dave), added.stream().map(UserDTO::getUsername).collect(Collectors.toSet()));
        assertEquals(Set.of(carol, dave), repository.getUserBuddyList(owner));
        // The pending list keeps every requested name, unknown included.
        assertEquals(Set.of(carol, dave, unknown), repository.getUserPendingBuddyList(owner));

        // Removing returns users only for names that resolve, but both lists drop every given
        // name.
        Set<UserDTO> removed = repository.processAndRemoveBuddyList(owner, new String[]{carol, unknown});
        assertEquals(Set.of(carol), removed.stream().map(UserDTO::getUsername).collect(Collectors.toSet()));
        assertEquals(Set.of(dave), repository.getUserBuddyList(owner));
        assertEquals(Set.of(dave), repository.getUserPendingBuddyList(owner));
        Row row = session.execute("SELECT blBuddyList, blPendingBuddyList, blRowId FROM vbBuddyList WHERE blUserName = ?", owner).one();
        assertEquals(Set.of(dave), row.getSet("blBuddyList", String.class));
        assertEquals(Set.of(dave), row.getSet("blPendingBuddyList", String.class));
        // blRowId holds the owner's account ID, 20.
        assertEquals(20, row.getLong("blRowId"));

        repository.processAndRemoveBuddyList(owner, new String[]{dave});
        // Lists emptied by removal read as empty sets, not null.
        assertEquals(Set.of(), repository.getUserBuddyList(owner));
        assertEquals(Set.of(), repository.getUserPendingBuddyList(owner));

        // With no known names the result is empty, yet the pending list still gains the name.
        assertEquals(Set.of(), repository.processAndAddBuddyList(owner, new String[]{unknown}));
        assertEquals(Set.of(unknown), repository.getUserPendingBuddyList(owner));
        assertEquals(Set.of(), repository.getUserBuddyList(owner));

        assertEquals(Set.of(), repository.processAndAddBuddyList(owner, new String[0]));
        assertEquals(Set.of(), repository.processAndRemoveBuddyList(owner, new String[0]));
    }
}
