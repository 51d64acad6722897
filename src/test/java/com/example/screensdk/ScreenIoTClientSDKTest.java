package com.example.screensdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ScreenIoTClientSDKTest {

    @Test
    void initLoadsTheConfigAndConnectAnnouncesTheDevice() throws Exception {
        SdkFixture.startBroker();
        SdkFixture listener = new SdkFixture();
        ScreenIoTClientSDK sdk = ScreenIoTClientSDK.getInstance();
        String strConfig = SdkFixture.writeConfig();

        assertFalse(sdk.init(strConfig + ".missing", false, listener, listener, listener, listener));
        assertFalse(sdk.init(strConfig, false, listener, null, listener, listener));
        assertTrue(sdk.init(strConfig, false, listener, listener, listener, listener));
        assertTrue(sdk.connectServer());

        JSONObject register = SdkFixture.reply("iotevent.config.register");
        assertEquals("SN0001", register.getJSONObject("eventdata").getJSONObject("deviceauthinfo").getString("sn"));
    }
}
