/*
 * Server reply that adds a token string to BaseResponse's fields.
 */
package com.dorrodex.netapi;

public class TokenResponse extends BaseResponse {

    public String token;
}
