package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The SDK's life in one JVM, in order: init and connect, a setting change, unInit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenIoTClientSDKTest {

    private static String strConfig;

    @Test
    @Order(1)
    void initLoadsTheConfigAndConnectAnnouncesTheDevice() throws Exception {
        SdkFixture listener = new SdkFixture();
        strConfig = writeConfig();
        assertFalse(sdk.init(strConfig + ".missing", false, listener, listener, listener, listener));
        // loads the config, then refuses; start's init keeps that config
        assertFalse(sdk.init(strConfig, false, listener, null, listener, listener));
        start();

        JSONObject register = reply("iotevent.config.register");
        assertEquals("SN0001", register.getJSONObject("eventdata").getJSONObject("deviceauthinfo").getString("sn"));
    }

    @Test
    @Order(2)
    void settingChangeIsAnsweredAndUpdatesTheConfigOnSuccessOnly() throws Exception {
        send("iotevent.config.setparam", "{\"devicedisplayparameter\":{\"brightness\":\"60\"}}", "SET1");
        assertNotNull(reply("iotevent.config.setparamsuccess", "SET1"));
        assertNotNull(call("OnDisplaySettingsCommand brightness 60", 0));
        assertEquals("60", ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getBrightness());

        bSettingsAnswer = false;
        send("iotevent.config.setparam", "{\"devicesystemparameter\":{\"language\":\"fr\"}}", "SET2");
        assertNotNull(reply("iotevent.config.setparamfailed", "SET2"));
        assertNotNull(call("OnSystemSettingsCommand language fr", 0));
        assertEquals("en", ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getLanguage());
        bSettingsAnswer = true;
    }

    @Test
    @Order(3)
    void unInitWritesTheStateThatTheNextInitReads() throws Exception {
        send("iotevent.program.publish", program("p7", now() - 10, now() + 3600, media("m7", "video/mp4", serve("m7.mp4", new byte[3]))), "PUB7");
        assertNotNull(reply("iotevent.program.downloadsuccess", "\"m7\""));
        send("iotevent.firmware.newversion", "{\"type\":\"apk\",\"id\":\"fw7\",\"version\":\"2.0.0\",\"source\":\"" + serve("fw7.apk", new byte[2]) + "\"}", "FW7");
        assertNotNull(reply("iotevent.firmware.upgradesuccess"));

        assertTrue(sdk.unInit());

        DeviceConfig config = new DeviceConfig();
        assertTrue(config.Initialze(strConfig));
        assertEquals("60", config.getDeviceDisplaySettings().getBrightness());
        DeviceResource resource = new DeviceResource();
        assertTrue(resource.Initialze(store + DeviceResource.TAG_LOCALRESOURCE_CONFIG));
        assertEquals(store + "m7.mp4", resource.GetProgramMedia("m7").getPath());
        ProgramManager programs = new ProgramManager();
        assertTrue(programs.Initialze(store + ProgramManager.TAG_PROGRAM_CONFIG));
        assertEquals("m7", programs.GetProgram("p7").getTopic("p7-topic").getMedialist().get(0));
        programs.UnInitialze();
        ScreenFirmware firmware = new ScreenFirmware();
        assertTrue(firmware.Initialze(store + ScreenFirmware.TAG_FIRMWARE_CONFIG));
        assertEquals("fw7", firmware.getId());
        assertEquals(store + "fw7.apk", firmware.getPath());
    }
}
