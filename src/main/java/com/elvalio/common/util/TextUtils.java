/*
 * Small text helpers: a null-or-empty test and random alphanumeric strings.
 */
package com.elvalio.common.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TextUtils {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static boolean isEmpty(CharSequence text){
        return text == null || text.length() == 0;
    }

    /**
     * Letters and digits drawn from a SHA1PRNG SecureRandom.
     */
    public static String randomString(int length) throws NoSuchAlgorithmException {
        // A new generator is made on every call, and NoSuchAlgorithmException passes to the caller
        // if SHA1PRNG is unavailable.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0; i < length; i++){
            // Each of the 62 characters is equally likely at every position.
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }
}
