/*
 * Immutable username and IMEI pair; Lombok equality compares both fields.
 */
package com.elvalio.common.model;

import lombok.Data;

@Data
public class UserIdentifier {
    private final String username;
    private final String imei;
}
