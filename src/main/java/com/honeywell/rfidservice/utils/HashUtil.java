/*
 * Computes SHA-1 digests with java.security.MessageDigest.
 */
package com.honeywell.rfidservice.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /** The 20-byte SHA-1 digest of the input. */
    public static byte[] getSha1(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(in);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this is unexpected; rethrowing it
            // unchecked spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
