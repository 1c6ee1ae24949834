// Stand-in for the host music app: string helpers.
package com.zaltatro.common.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /** The device's MID: the MD5 of its device id, in hex. */
    public static String getMid(String deviceId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(deviceId).getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
