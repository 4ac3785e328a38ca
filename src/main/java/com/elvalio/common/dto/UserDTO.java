/*
 * Carries a user's cached fields and turns them into JSON with Jackson, one property per field.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

/**
 * A user as cached in Redis; times are epoch milliseconds.
 */
@Data
public class UserDTO {
    private String username;
    private long accountID;
    private String onlineStatus;
    private String note;
    private long lastOnlineTime;
    private String password;
    private long lastSyncTimeWithDB;

    @JsonIgnore
    public String getJsonString() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this);
    }
}
