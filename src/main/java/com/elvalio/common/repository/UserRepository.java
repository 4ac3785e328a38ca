/*
 * Serves user records and buddy lists from Redis, with Cassandra as the store behind it. Each read
 * first tries a Redis key built by RedisKeySuffix.getKey from the username and a suffix. On a miss
 * it queries the vbPin, vbClient or vbBuddyList tables and writes the result back to Redis. Writes
 * go to both stores. The add and remove methods resolve every number through getUserByUsername
 * before changing the Cassandra collections and the Redis sets. Every method borrows a Redis
 * connection, and where needed a Cassandra connection, and frees both before a normal return.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class UserRepository {
    private final Logger LOGGER = LoggerFactory.getLogger(CassandraConnector.class);

    private final RedisConnector redisConnector;
    private final CassandraConnector cassandraConnector;

    public UserRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector){
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;
    }

    /**
     * Returns the cached DTO while it is less than TimeUtil.WEEK old; otherwise it reloads the
     * user from Cassandra and recaches it. It returns null only when neither store has the user. A
     * stale cached DTO is still returned if Cassandra no longer has the row.
     */
    public UserDTO getUserByUsername(String username) throws JsonProcessingException, NullPointerException{
        long startTime = System.nanoTime();
        UserDTO userDTO = null;
        JedisCluster redisConnection = this.redisConnector.getJedisCluster();
        String userString = redisConnection.get(RedisKeySuffix.getKey(username, ":user:dto"));
        // A missing Redis key comes back empty, which leaves userDTO null and forces the Cassandra
        // lookup.
        if(!TextUtils.isEmpty(userString)){
            LOGGER.info("Found user "+username+" in cache time = "+(System.nanoTime() - startTime)*1.0/1000000);
            ObjectMapper objectMapper = new ObjectMapper();
            userDTO = objectMapper.readValue(userString, UserDTO.class);
        }

        // Freshness is measured from the last database sync, not from the cache write. For
        // example, a DTO synced eight days ago exceeds a week and is reloaded even though it was
        // found in Redis.
        if(userDTO == null || System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB() > TimeUtil.WEEK){
            CqlSession cassandraConnection = this.cassandraConnector.getConnection();
            Select query = QueryBuilder.selectFrom(this.cassandraConnector.getDatabase(), "vbPin")
                    .column("pinNO")
                    .column("pinAccountID")
                    .column("onlineStatus")
                    .column("note")
                    .column("pinLastRegistrationTime")
                    .whereColumn("pinNO").isEqualTo(QueryBuilder.literal(username));

            SimpleStatement statement = query.build();
            ResultSet rs = cassandraConnection.execute(statement);
            // Only the first row is used, since the query filters on the single value pinNO.
            Row row = rs.one();
            if(row != null){
                userDTO = new UserDTO();
                // "pinNo" reaches the selected pinNO column because unquoted CQL identifiers are
                // case-insensitive.
                userDTO.setUsername(row.getString("pinNo"));
                userDTO.setAccountID(row.getLong("pinAccountID"));
                userDTO.setOnlineStatus(row.getString("onlineStatus"));
                userDTO.setNote(row.getString("note"));
                // A row with no registration time throws NullPointerException here, which the
                // method declares.
                userDTO.setLastOnlineTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());

                // The password lives in vbClient, so a second query looks it up by the account ID
                // just read.
                query = QueryBuilder.selectFrom(this.cassandraConnector.getDatabase(), "vbClient")
                        .column("clBillingPassword")
                        .whereColumn("clAccountID").isEqualTo(QueryBuilder.literal(userDTO.getAccountID()));

                statement = query.build();
                rs = cassandraConnection.execute(statement);
                Row clientRow = rs.one();
                // A missing vbClient row also surfaces as NullPointerException.
                userDTO.setPassword(clientRow.getString("clBillingPassword"));

                // The sync time is stamped before caching, so the cached copy counts as fresh for
                // the next week of reads.
                userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                redisConnection.set(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.getJsonString());
            }
            // The Cassandra connection is taken and freed only inside this branch; a fresh cache
            // hit never touches it.
            this.cassandraConnector.freeConnection(cassandraConnection);
        }
        this.redisConnector.freeConnection(redisConnection);
        LOGGER.info("Time to get user "+username+" from cache or DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
        return userDTO;
    }

    /**
     * Writes the cache first, then vbPin. Only onlineStatus, note and the last online time reach
     * Cassandra, while the whole DTO, password and account ID included, goes to Redis. The sync
     * time is reset so later reads trust this cache entry for a week.
     */
    public void updateUserInfo(UserDTO userDTO) throws JsonProcessingException {
        long startTime = System.nanoTime();
        JedisCluster redisConnection = this.redisConnector.getJedisCluster();
        CqlSession cassandraConnection = this.cassandraConnector.getConnection();
        userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
        redisConnection.set(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.getJsonString());
        Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbPin")
                .setColumn("onlineStatus", QueryBuilder.literal(userDTO.getOnlineStatus()))
                .setColumn("note", QueryBuilder.literal(userDTO.getNote()))
                .setColumn("pinLastRegistrationTime", QueryBuilder.literal(userDTO.getLastOnlineTime()))
                .whereColumn("pinNo").isEqualTo(QueryBuilder.literal(userDTO.getUsername()));

        SimpleStatement statement = query.build();
        cassandraConnection.execute(statement);
        this.cassandraConnector.freeConnection(cassandraConnection);
        this.redisConnector.freeConnection(redisConnection);
        LOGGER.info("Time to update user in cache And DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
    }

    /**
     * Returns the Redis set when it is non-empty; otherwise it reads blBuddyList from vbBuddyList.
     * An empty set is treated as a miss and is never cached, so a user with no buddies reaches
     * Cassandra on every call.
     */
    public Set<String> getUserBuddyList(String username) throws NullPointerException{
        long startTime = System.nanoTime();
        JedisCluster redisConnection = this.redisConnector.getJedisCluster();
        Set<String> buddies = redisConnection.smembers(RedisKeySuffix.getKey(username, ":subscribe:buddy_set"));
        if(buddies != null && buddies.size()>0){
            LOGGER.info("Found buddyList of user "+username+" in cache time = "+(System.nanoTime() - startTime)*1.0/1000000);
            this.redisConnector.freeConnection(redisConnection);
            return buddies;
        }
        CqlSession cassandraConnection = this.cassandraConnector.getConnection();
        Select query = QueryBuilder.selectFrom(this.cassandraConnector.getDatabase(), "vbBuddyList")
                .column("blUserName")
                .column("blBuddyList")
                .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));

        SimpleStatement statement = query.build();
        ResultSet rs = cassandraConnection.execute(statement);
        Row row = rs.one();
        if(row != null){
            buddies = row.getSet("blBuddyList", String.class);
            if(buddies != null && !buddies.isEmpty()){
                // Only a non-empty set is cached, as SADD needs at least one member.
                redisConnection.sadd(RedisKeySuffix.getKey(username, ":subscribe:buddy_set"), buddies.toArray(new String[0]));
            }
        }
        this.cassandraConnector.freeConnection(cassandraConnection);
        this.redisConnector.freeConnection(redisConnection);
        LOGGER.info("Time to get buddyList of user "+username+" from cache or DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
        // With no Cassandra row, this is still the empty or null Redis result from above.
        return buddies;
    }

    /**
     * Mirrors getUserBuddyList for the pending set: it uses its own Redis key and the
     * blPendingBuddyList column, and caches only a non-empty result.
     */
    public Set<String> getUserPendingBuddyList(String username) throws NullPointerException{
        long startTime = System.nanoTime();
        JedisCluster redisConnection = this.redisConnector.getJedisCluster();
        Set<String> pendingBuddies = redisConnection.smembers(RedisKeySuffix.getKey(username, ":subscribe:pending_buddy_set"));
        if(pendingBuddies != null && pendingBuddies.size()>0){
            LOGGER.info("Found buddyList of user "+username+" in cache time = "+(System.nanoTime() - startTime)*1.0/1000000);
            this.redisConnector.freeConnection(redisConnection);
            return pendingBuddies;
        }

        CqlSession cassandraConnection = this.cassandraConnector.getConnection();
        Select query = QueryBuilder.selectFrom(this.cassandraConnector.getDatabase(), "vbBuddyList")
                .column("blUserName")
                .column("blPendingBuddyList")
                .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));

        SimpleStatement statement = query.build();
        ResultSet rs = cassandraConnection.execute(statement);
        Row row = rs.one();
        if(row != null){
            pendingBuddies = row.getSet("blPendingBuddyList", String.class);
            if(pendingBuddies != null && !pendingBuddies.isEmpty()){
                redisConnection.sadd(RedisKeySuffix.getKey(username, ":subscribe:pending_buddy_set"), pendingBuddies.toArray(new String[0]));
            }
        }
        this.cassandraConnector.freeConnection(cassandraConnection);
        this.redisConnector.freeConnection(redisConnection);
        LOGGER.info("Time to get buddyList of user "+username+" from cache or DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
        return pendingBuddies;
    }

    /**
     * Returns null when the owner is unknown. Otherwise every given number is appended to the
     * pending list, but only numbers that resolve to a user join the buddy list and the returned
     * set. For example, with numbers ["a","b"] where only "a" exists, pending gains a and b,
     * buddies gains a, and the result holds a's DTO.
     */
    public Set<UserDTO> processAndAddBuddyList(String username, String[] numbers) throws NullPointerException, JsonProcessingException {
        long startTime = System.nanoTime();
        final UserDTO userDTO = this.getUserByUsername(username);
        if(userDTO == null){
            LOGGER.info("processAndAddBuddyList User "+username+ " not found in redis or db: time = "+ (System.nanoTime() - startTime)*1.0/1000000);
            return null;
        }
        Set<UserDTO> buddyList = new HashSet<>();
        Set<String> buddies = new HashSet<>();
        UserDTO dto;
        for(String number: numbers){
            // Each lookup may query Cassandra and refresh that number's cache entry, so the cost
            // grows with the length of numbers.
            dto = this.getUserByUsername(number);
            if(dto != null){
                buddyList.add(dto);
                buddies.add(number);
            }
        }
        CqlSession cassandraConnection = this.cassandraConnector.getConnection();
        JedisCluster redisConnection = this.redisConnector.getJedisCluster();
        try{
            // Appending to the sets keeps the members already stored. Because a CQL UPDATE writes
            // even when the row is absent, this also creates the owner's row and sets blRowId to
            // the account ID.
            Update query = QueryBuilder.update(this.cassandraConnector.getDatabase(), "vbBuddyList")
                    .setColumn("blRowId", QueryBuilder.literal(userDTO.getAccountID()))
                    .append("blPendingBuddyList", QueryBuilder.literal(new HashSet<>(Arrays.asList(numbers))))
                    .append("blBuddyList", QueryBuilder.literal(buddies))
                    .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));
            SimpleStatement statement = query.build();
            cassandraConnection.execute(statement);
            LOGGER.info("processAndAddBuddyList Time to process and update buddyList of user "+username+" from cache or DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
        }catch (Exception e){
            LOGGER.warn("processAndAddBuddyList Exception updating buddy list ", e);
            try {
                long time = System.currentTimeMillis();
                // The timestamp is milliseconds times 1000 plus the sub-millisecond microseconds
                // of nanoTime. For example, time 5000 and nanoTime 123456789 give 123456 - 123000
                // = 456, for a total of 5000456.
                long nanoTime = System.nanoTime();
                // write timestamp in microseconds; appends, as an insert would replace the stored
                // collections with the new numbers alone
                Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbBuddyList")
                        .usingTimestamp(time*1000 + (nanoTime/1000 - (nanoTime > 1000000 ? (nanoTime/1000000)*1000l : 0l)))
                        .setColumn("blRowId",        QueryBuilder.literal(userDTO.getAccountID()))
                        .append("blPendingBuddyList",  QueryBuilder.literal(new HashSet<>(Arrays.asList(numbers))))
                        .append("blBuddyList",         QueryBuilder.literal(buddies))
                        .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));
                SimpleStatement statement = query.build();
                cassandraConnection.execute(statement);
                LOGGER.info("processAndAddBuddyList Time to process and insert buddyList of user "+username+" from cache or DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
            }catch (Exception ex){
                LOGGER.warn("processAndAddBuddyList Exception inserting buddy list ", ex);
            }
        }
        // Redis is updated whether or not either Cassandra write succeeded.
        // Redis refuses a SADD with no members.
        if(!buddies.isEmpty()){
            redisConnection.sadd(RedisKeySuffix.getKey(username, ":subscribe:buddy_set"), buddies.toArray(new String[0]));
        }
        if(numbers.length > 0){
            // Every given number enters the pending set, whether or not it resolved to a user.
            redisConnection.sadd(RedisKeySuffix.getKey(username, ":subscribe:pending_buddy_set"), numbers);
        }

        // Both connections are returned only after Cassandra and Redis have been written.
        this.cassandraConnector.freeConnection(cassandraConnection);
        this.redisConnector.freeConnection(redisConnection);
        return buddyList;
    }

    /**
     * Mirrors processAndAddBuddyList but subtracts: all numbers leave the pending list, resolved
     * ones leave the buddy list, and the DTOs of the resolved numbers are returned. It returns
     * null when the owner is unknown.
     */
    public Set<UserDTO> processAndRemoveBuddyList(String username, String[] numbers) throws NullPointerException, JsonProcessingException {
        long startTime = System.nanoTime();
        final UserDTO userDTO = this.getUserByUsername(username);
        if(userDTO == null){
            LOGGER.info("processAndRemoveBuddyList User "+username+ " not found in redis or db: time = "+ (System.nanoTime() - startTime)*1.0/1000000);
            return null;
        }
        Set<UserDTO> buddyToRemove = new HashSet<>();
        Set<String> buddies = new HashSet<>();
        UserDTO dto;
        for(String number: numbers){
            dto = this.getUserByUsername(number);
            if(dto != null){
                buddyToRemove.add(dto);
                buddies.add(number);
            }
        }
        CqlSession cassandraConnection = this.cassandraConnector.getConnection();
        JedisCluster redisConnection = this.redisConnector.getJedisCluster();
        try {
            // Removing set members that are not stored has no effect. blRowId is still set, so the
            // owner's row is written even when it held nothing.
            Update query = QueryBuilder.update(this.cassandraConnector.getDatabase(), "vbBuddyList")
                    .setColumn("blRowId", QueryBuilder.literal(userDTO.getAccountID()))
                    .remove("blPendingBuddyList", QueryBuilder.literal(new HashSet<String>(Arrays.asList(numbers))))
                    .remove("blBuddyList", QueryBuilder.literal(buddies))
                    .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));
            SimpleStatement statement = query.build();
            cassandraConnection.execute(statement);
            LOGGER.info("processAndRemoveBuddyList Time to process and update buddyList of user " + username + " from cache or DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
        }catch (Exception e){
            LOGGER.warn("processAndRemoveBuddyList Exception updating buddy list ", e);
            // The fallback write builds its timestamp the same way as in processAndAddBuddyList, and
            // removes the numbers, as an insert would store them in place of the collections.
            try {
                long time = System.currentTimeMillis();
                long nanoTime = System.nanoTime();
                // write timestamp in microseconds
                Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbBuddyList")
                        .usingTimestamp(time*1000 + (nanoTime/1000 - (nanoTime > 1000000 ? (nanoTime/1000000)*1000l : 0l)))
                        .setColumn("blRowId",        QueryBuilder.literal(userDTO.getAccountID()))
                        .remove("blPendingBuddyList",  QueryBuilder.literal(new HashSet<String>(Arrays.asList(numbers))))
                        .remove("blBuddyList",         QueryBuilder.literal(buddies))
                        .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));
                SimpleStatement statement = query.build();
                cassandraConnection.execute(statement);
                LOGGER.info("processAndRemoveBuddyList Time to process and insert buddyList of user "+username+" from cache or DB = "+ (System.nanoTime() - startTime)*1.0/1000000);
            }catch (Exception ex){

                LOGGER.warn("processAndRemoveBuddyList Exception inserting buddy list ", ex);
            }
        }

        // Redis removes every given number, including ones that did not resolve to a user,
        // whatever the Cassandra outcome. Like SADD, SREM refuses no members.
        if(numbers.length > 0){
            redisConnection.srem(RedisKeySuffix.getKey(username, ":subscribe:buddy_set"), numbers);
            redisConnection.srem(RedisKeySuffix.getKey(username, ":subscribe:pending_buddy_set"), numbers);
        }
        this.cassandraConnector.freeConnection(cassandraConnection);
        this.redisConnector.freeConnection(redisConnection);
        // The returned set holds the resolved users, whether or not the Cassandra removal
        // succeeded.
        return buddyToRemove;
    }

}
