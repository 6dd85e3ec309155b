package com.lantavan.examendemanejo.dto;

/**
 * A logged-in user as registered with the server: the profile id and the Firebase token.
 */
public class UsuarioDTO {

    private String id;

    private String tokenFirebase;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTokenFirebase() {
        return tokenFirebase;
    }

    public void setTokenFirebase(String tokenFirebase) {
        this.tokenFirebase = tokenFirebase;
    }
}
