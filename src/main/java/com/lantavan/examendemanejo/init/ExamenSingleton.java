package com.lantavan.examendemanejo.init;

/**
 * State shared by the whole app: the Firebase token, once it has arrived.
 */
public class ExamenSingleton {
    private static final ExamenSingleton singleton = new ExamenSingleton();

    private String tokenFireBase;

    private ExamenSingleton() {
    }

    public static ExamenSingleton getSingleton() {
        return singleton;
    }

    public String getTokenFireBase() {
        return tokenFireBase;
    }

    public void setTokenFireBase(String tokenFireBase) {
        this.tokenFireBase = tokenFireBase;
    }
}
