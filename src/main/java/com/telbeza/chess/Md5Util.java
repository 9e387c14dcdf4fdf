/*
 * Turns an id into "a-" followed by the lowercase hex MD5 of its bytes, 32 digits, since the
 * digest is 16 bytes.
 */
package com.telbeza.chess;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    public static String hashId(String id) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(id.getBytes());
        byte[] bytes = digest.digest();

        String hash = new String();
        for (int i = 0; i < bytes.length; i++) {
            int byteCount = bytes[i] & 0xFF;
            // Pads single-digit bytes, so 10 gives "0a" rather than "a", keeping two digits per
            // byte.
            if (byteCount <= 15)
                hash += "0";
            hash += Integer.toHexString(byteCount);
        }
        return "a-" + hash.toLowerCase();
    }
}
