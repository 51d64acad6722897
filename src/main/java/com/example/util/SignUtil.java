package com.example.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Signs the MQTT connect parameters for the server's password check.
 */
public class SignUtil {

    /**
     * The params sorted by key, each key followed by its value, all concatenated, signed with
     * signMethod (e.g. "hmacsha1") keyed with the device secret; lowercase hex.
     */
    public static String sign(Map<String, String> params, String deviceSecret, String signMethod) throws Exception {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            content.append(entry.getKey()).append(entry.getValue());
        }

        // algorithm names are matched ignoring case, so "hmacsha1" names HmacSHA1
        Mac mac = Mac.getInstance(signMethod);
        mac.init(new SecretKeySpec(deviceSecret.getBytes(StandardCharsets.UTF_8), signMethod));
        return Hex.encodeHexString(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
