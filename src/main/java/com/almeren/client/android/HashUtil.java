package com.almeren.client.android;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtil {

    /**
     * Create a sha256 hash.
     * First UTF-8 encodes the string, then hashes and returns a hex string
     *
     * @return Raw hex string of the hashed string, or an empty string for null input.
     */
    public static String sha256Hex(String data) {
        if (data == null) {
            return "";
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(data.getBytes("UTF-8"));
                // Padded to 64 characters, since BigInteger drops leading zeros.
                return String.format("%064x", new BigInteger(1, bytes));
            } catch (UnsupportedEncodingException e) {
                // Both exceptions are unexpected because UTF-8 and SHA-256 are guaranteed on Java
                // platforms.
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
