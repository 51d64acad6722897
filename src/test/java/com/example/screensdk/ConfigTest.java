package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @BeforeAll
    static void startSdk() throws Exception {
        start();
    }

    @Test
    void getparamIsAnsweredWithTheFourSectionsAndTheCommandsId() throws Exception {
        send("iotevent.config.getparam", "", "REQ1");
        JSONObject answer = reply("iotevent.config.getparamsuccess");
        assertEquals("REQ1", answer.getString("eventsrcid"));
        JSONObject config = answer.getJSONObject("eventdata");
        assertEquals("SN0001", config.getJSONObject("deviceauthinfo").getString("sn"));
        assertEquals("east", config.getJSONObject("deviceserverlink").getString("region"));
        assertEquals(store, config.getJSONObject("devicesystemparameter").getString("localstorepath"));
        assertEquals("5", config.getJSONObject("devicedisplayparameter").getString("screensaverinterval"));
    }

    @Test
    void flushWritesEveryServerLinkField() throws Exception {
        String strFile = writeConfig();
        DeviceConfig config = new DeviceConfig();
        assertTrue(config.Initialze(strFile));
        assertTrue(config.UnInitialze());

        DeviceConfig reloaded = new DeviceConfig();
        assertTrue(reloaded.Initialze(strFile));
        assertEquals("east", reloaded.getDeviceServerLink().getRegion());
        assertEquals("8883", reloaded.getDeviceServerLink().getTargetserverport());
    }
}
