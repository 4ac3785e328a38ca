/*
 * Checks how ResponseDTO reads its short JSON keys and their fallbacks. Also checks that
 * SystemNonce values are random, alphanumeric and survive a serialize round trip.
 */
package com.elvalio.common.model;

import static org.junit.jupiter.api.Assertions.*;

import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.error.KeyNotFoundException;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void parsesEveryKeyOfAResponse() throws Exception {
        ResponseDTO response = new ResponseDTO();
        // "sts" fills the status and "cid" the call ID, while "to" and "imei" together form the
        // UserIdentifier.
        response.init("{\"rType\":3,\"sts\":1,\"from\":\"alice\",\"uid\":\"u1\",\"to\":\"bob\",\"imei\":\"35-1\",\"cid\":\"c9\",\"msgId\":\"m2\"}");
        assertEquals(3, response.getRType());
        assertEquals(1, response.getStatus());
        assertEquals("alice", response.getFromUser());
        assertEquals("u1", response.getUid());
        assertEquals("c9", response.getCallID());
        assertEquals(new UserIdentifier("bob", "35-1"), response.getUserIdentifier());
    }

    @Test
    void fallsBackToUidAndMsgIdAndRequiresTo() throws Exception {
        ResponseDTO response = new ResponseDTO();
        // An empty "from" falls back to "uid", a missing "cid" falls back to "msgId", and a
        // missing "rType" reads as -1.
        response.init("{\"from\":\"\",\"uid\":\"u1\",\"to\":\"bob\",\"msgId\":\"m2\"}");
        assertEquals("u1", response.getFromUser());
        assertEquals("m2", response.getCallID());
        assertEquals(-1, response.getRType());
        // Only "to" is required; without it, init throws.
        assertThrows(KeyNotFoundException.class, () -> new ResponseDTO().init("{\"from\":\"alice\"}"));
    }

    @Test
    void nonceIsSerializedAndReadBack() throws Exception {
        SystemNonce nonce = new SystemNonce();
        assertTrue(nonce.getNonce().matches("[A-Za-z0-9]{16}"));
        assertEquals(nonce, SystemNonce.deserialize(nonce.serialize()));
        assertNotEquals(nonce.getNonce(), new SystemNonce().getNonce());
        // A serialized nonce needs a colon to be read back.
        assertThrows(InvalidSerializedValueException.class, () -> SystemNonce.deserialize("no-colon"));
    }
}
