/*
 * Runs the SDK singleton through one lifetime and several restarts in the order fixed by @Order.
 * Each step relies on what the previous one left behind: the config path in strConfig, the state
 * saved by unInit, and the media path in strMediaFile. A fresh fixture object serves as all four
 * listeners at each init. The static bSettingsAnswer chooses whether settings changes are reported
 * as succeeded or failed.
 */
package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The SDK's life in one JVM, in order: init and connect, a setting change, unInit, init again. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenIoTClientSDKTest {

    /**
     * Written in step 1 and replaced in step 5; later steps init again from it.
     */
    private static String strConfig;
    /**
     * The path the SDK gave m12 in step 5, checked for deletion in step 6.
     */
    private static String strMediaFile;

    @Test
    @Order(1)
    void initLoadsTheConfigAndConnectAnnouncesTheDevice() throws Exception {
        SdkFixture listener = new SdkFixture();
        strConfig = writeConfig();
        // A config file that does not exist makes init fail.
        assertFalse(sdk.init(strConfig + ".missing", false, listener, listener, listener, listener));
        // loads the config, then refuses; start's init keeps that config
        assertFalse(sdk.init(strConfig, false, listener, null, listener, listener));
        start();

        // Connecting publishes a register event carrying the device's auth info.
        JSONObject register = reply("iotevent.config.register");
        assertEquals("SN0001", register.getJSONObject("eventdata").getJSONObject("deviceauthinfo").getString("sn"));
    }

    @Test
    @Order(2)
    void settingChangeIsAnsweredAndUpdatesTheConfigOnSuccessOnly() throws Exception {
        // A setparam with one display field reaches OnDisplaySettingsCommand as a name and a
        // value.
        send("iotevent.config.setparam", "{\"devicedisplayparameter\":{\"brightness\":\"60\"}}", "SET1");
        assertNotNull(reply("iotevent.config.setparamsuccess", "SET1"));
        assertNotNull(call("OnDisplaySettingsCommand brightness 60", 0));
        // After success, the shared config holds the new brightness.
        assertEquals("60", ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getBrightness());

        // False makes the settings change answer failed and leaves the language at en.
        bSettingsAnswer = false;
        send("iotevent.config.setparam", "{\"devicesystemparameter\":{\"language\":\"fr\"}}", "SET2");
        assertNotNull(reply("iotevent.config.setparamfailed", "SET2"));
        assertNotNull(call("OnSystemSettingsCommand language fr", 0));
        assertEquals("en", ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getLanguage());
        // Resets the flag for later steps; if an assertion above fails, this line never runs.
        bSettingsAnswer = true;
    }

    @Test
    @Order(3)
    void unInitWritesTheStateThatTheNextInitReads() throws Exception {
        // Publishing here gives step 3's unInit a program, a media file and a firmware record to
        // save.
        send("iotevent.program.publish", program("p7", now() + 3600, now() + 7200, media("m7", "video/mp4", serve("m7.mp4", new byte[3]))), "PUB7");
        assertNotNull(reply("iotevent.program.downloadsuccess", "\"m7\""));
        // "type" may be left out of a program
        JSONObject untyped = JSON.parseObject(program("p9", now() + 3600, now() + 7200));
        untyped.remove("type");
        // The publish must still succeed without type.
        send("iotevent.program.publish", untyped.toJSONString(), "PUB9");
        assertNotNull(reply("iotevent.program.publishsuccess", "PUB9"));
        send("iotevent.firmware.newversion", "{\"type\":\"apk\",\"id\":\"fw7\",\"version\":\"2.0.0\",\"source\":\"" + serve("fw7.apk", new byte[2]) + "\"}", "FW7");
        // The whole firmware chain must finish before unInit.
        assertNotNull(reply("iotevent.firmware.upgradesuccess"));

        // unInit must save the config, resources, programs and firmware, which are read back
        // below.
        assertTrue(sdk.unInit());

        // Fresh objects read each saved file independently of the SDK.
        DeviceConfig config = new DeviceConfig();
        assertTrue(config.Initialze(strConfig));
        assertEquals("60", config.getDeviceDisplaySettings().getBrightness());
        DeviceResource resource = new DeviceResource();
        assertTrue(resource.Initialze(store + DeviceResource.TAG_LOCALRESOURCE_CONFIG));
        assertEquals(store + "m7.mp4", resource.GetProgramMedia("m7").getPath());
        ProgramManager programs = new ProgramManager();
        assertTrue(programs.Initialze(store + ProgramManager.TAG_PROGRAM_CONFIG));
        // p7's topic p7-topic must list m7 first.
        assertEquals("m7", programs.GetProgram("p7").getTopic("p7-topic").getMedialist().get(0));
        assertNotNull(programs.GetProgram("p9"));
        programs.UnInitialze();
        ScreenFirmware firmware = new ScreenFirmware();
        assertTrue(firmware.Initialze(store + ScreenFirmware.TAG_FIRMWARE_CONFIG));
        assertEquals("fw7", firmware.getId());
        assertEquals(store + "fw7.apk", firmware.getPath());
    }

    @Test
    @Order(4)
    void initAfterUnInitConnectsDownloadsAndPlaysAgain() throws Exception {
        SdkFixture listener = new SdkFixture();
        // The singleton accepts init again after unInit and reads the config that step 3 saved.
        assertTrue(sdk.init(strConfig, false, listener, listener, listener, listener));
        assertTrue(sdk.connectServer());
        assertNotNull(reply("iotevent.config.register"));

        // a video without a duration holds up neither the display nor the programs after it
        JSONObject video = media("v10", "video/mp4", serve("v10.mp4", new byte[1]));
        video.remove("duration");
        // p10 ends 4 s from now and its video has no duration; p11 begins 8 s from now.
        send("iotevent.program.publish", program("p10", now() - 10, now() + 4, video), "PUB10");
        send("iotevent.program.publish", program("p11", now() + 8, now() + 3600, media("m11", "image/png", serve("m11.png", new byte[1]))), "PUB11");
        assertNotNull(reply("iotevent.program.downloadsuccess", "\"m11\""));
        // m11 must play within 20 s, showing that p10 neither blocked nor held up p11 past that.
        assertNotNull(call("OnMediaPlayCommand m11 media MEDIA_PLAY_COMMAND_PLAY", 20000));
        assertTrue(sdk.unInit());
    }

    @Test
    @Order(5)
    void mediaIsRecordedInAStoreNamedWithoutItsLastSeparator() throws Exception {
        Path config = Path.of(writeConfig());
        JSONObject json = JSON.parseObject(Files.readString(config));
        JSONObject system = json.getJSONObject("devicesystemparameter");
        // Strips one trailing slash from the store path, e.g. /tmp/store/ becomes /tmp/store.
        system.put("localstorepath", system.getString("localstorepath").replaceAll("/$", ""));
        Files.writeString(config, json.toJSONString());
        // Steps 5 and 6 init from this edited config.
        strConfig = config.toString();
        SdkFixture listener = new SdkFixture();
        assertTrue(sdk.init(strConfig, false, listener, listener, listener, listener));
        assertTrue(sdk.connectServer());

        send("iotevent.program.publish", program("p12", now() + 3600, now() + 7200, media("m12", "image/png", serve("m12.png", new byte[1]))), "PUB12");
        assertNotNull(reply("iotevent.program.downloadsuccess", "\"m12\""));
        // The path is read from the SDK rather than built, since the store path no longer ends in
        // a separator.
        strMediaFile = sdk.GetMediaObjectByID("m12").getPath();
        assertTrue(Files.exists(Path.of(strMediaFile)));
        assertTrue(sdk.unInit());
    }

    @Test
    @Order(6)
    void storedMediaIsReleasedWhenItsProgramIsRemovedAfterARestart() throws Exception {
        SdkFixture listener = new SdkFixture();
        // After this restart, the removal below can only find m12's file through the state saved
        // by step 5's unInit.
        assertTrue(sdk.init(strConfig, false, listener, listener, listener, listener));
        assertTrue(sdk.connectServer());

        send("iotevent.program.remove", "[{\"id\":\"p12\",\"publishseq\":\"1\"}]", "DEL12");
        assertNotNull(reply("iotevent.program.removesucess", "DEL12"));
        // Removing p12, the only program using m12, must delete the file at the recorded path.
        assertFalse(Files.exists(Path.of(strMediaFile)));
        assertTrue(sdk.unInit());
    }
}
