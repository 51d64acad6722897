/*
 * Checks that SignUtil.sign with "hmacsha1" returns the hex HMAC-SHA1 of the key-value pairs
 * joined in sorted key order.
 */
package com.example.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SignUtilTest {

    @Test
    void signsSortedParamsWithHmacSha1() throws Exception {
        // A HashMap gives no order, so the match holds only if sign sorts the keys itself.
        Map<String, String> params = new HashMap<>();
        params.put("productKey", "pk");
        params.put("deviceName", "dev");
        params.put("clientId", "dev");
        params.put("timestamp", "1700000000000");
        // printf clientIddevdeviceNamedevproductKeypktimestamp1700000000000 | openssl dgst -sha1 -hmac secret
        assertEquals("23959d36e8a2717327864d5c217bb43bef110dfd", SignUtil.sign(params, "secret", "hmacsha1"));
    }
}
