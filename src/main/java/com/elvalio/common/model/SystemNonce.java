/*
 * Pairs a 16-character random string with its creation time in epoch milliseconds and round-trips
 * the pair through the text form "nonce:timestamp".
 */
package com.elvalio.common.model;

import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.util.TextUtils;

import java.security.NoSuchAlgorithmException;

import lombok.Data;

@Data
public class SystemNonce {
    private final String nonce;
    private final long generationTime;

    public SystemNonce() throws NoSuchAlgorithmException {
        this.nonce = TextUtils.randomString(16);
        this.generationTime = System.currentTimeMillis();
    }

    /**
     * Only deserialize calls this, to rebuild a nonce with its stored values instead of fresh
     * ones.
     */
    private SystemNonce(String nonce, long generationTime){
        this.nonce = nonce;
        this.generationTime = generationTime;
    }

    public String serialize(){
        return nonce+":"+generationTime;
    }

    public static SystemNonce deserialize(String serializedNonce) throws InvalidSerializedValueException{
        // Parts after the second are ignored, and a non-numeric timestamp throws
        // NumberFormatException from parseLong. For example, "abc:1700" gives nonce "abc" at 1700,
        // while "abc:" splits to a single part and is rejected below.
        String[] parts = serializedNonce.split(":");
        if(parts.length > 1){
            final String nonce = parts[0];
            final long nonceTime = Long.parseLong(parts[1]);
            return new SystemNonce(nonce, nonceTime);
        }
        throw new InvalidSerializedValueException("serializedNonce value is of wrong format. Format should be 'nonce:timestamp'");
    }
}
