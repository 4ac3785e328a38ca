/*
 * Builds Redis keys by plain concatenation, with no separator added.
 */
package com.elvalio.common.constants.redis;

public class RedisKeySuffix {
    /**
     * The key followed by the suffix: "alice" and ":user:dto" give "alice:user:dto".
     */
    public static String getKey(String key, String suffix){
        return key + suffix;
    }
}
