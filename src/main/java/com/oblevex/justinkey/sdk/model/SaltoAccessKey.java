package com.oblevex.justinkey.sdk.model;

/**
 * The key presented to a lock: its image, written to the lock, and the authentication key bytes
 * that encrypt the lock's random.
 */
public class SaltoAccessKey {

    private final byte[] image;
    private final byte[] authentication;

    public SaltoAccessKey(byte[] image, byte[] authentication) {
        this.image = image;
        this.authentication = authentication;
    }

    public byte[] getImage() {
        return image;
    }

    public byte[] getAuthentication() {
        return authentication;
    }
}
