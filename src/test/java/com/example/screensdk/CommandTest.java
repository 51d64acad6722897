/*
 * Drives an SDK started once for the class through the fixture. send injects a server event with a
 * name, JSON data and a source id. reply fetches the device's published answer by event name,
 * optionally narrowed by a text. call checks that a listener callback was logged within the given
 * milliseconds. Each test asserts both the answer event and the matching callback. The tests share
 * one SDK and store, so every event uses its own id.
 */
package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest {

    @BeforeAll
    static void startSdk() throws Exception {
        start();
    }

    @Test
    void getparamIsAnsweredWithTheFourSectionsAndTheCommandsId() throws Exception {
        send("iotevent.config.getparam", "", "REQ1");
        // The answer must echo the request's id in eventsrcid.
        JSONObject answer = reply("iotevent.config.getparamsuccess");
        assertEquals("REQ1", answer.getString("eventsrcid"));
        // The config answer has four sections, and one field of each is checked against the config
        // that start loaded.
        JSONObject config = answer.getJSONObject("eventdata");
        assertEquals("SN0001", config.getJSONObject("deviceauthinfo").getString("sn"));
        assertEquals("east", config.getJSONObject("deviceserverlink").getString("region"));
        assertEquals(store, config.getJSONObject("devicesystemparameter").getString("localstorepath"));
        assertEquals("5", config.getJSONObject("devicedisplayparameter").getString("screensaverinterval"));
    }

    @Test
    void factoryResetIsAnsweredThroughTheListener() throws Exception {
        send("iotevent.config.resetdefault", "", "RST1");
        assertNotNull(reply("iotevent.config.resetdefaultsuccess", "RST1"));
        // A wait of 0 gives call no time, so the listener must already have run when the answer
        // was published.
        assertNotNull(call("OnRestoreDefaultSettings", 0));
    }

    @Test
    void layoutIsSetThroughTheListenerAndReported() throws Exception {
        send("iotevent.config.setlayout", "{\"zones\":2}", "LAY1");
        assertNotNull(reply("iotevent.config.setlayoutsuccess", "LAY1"));
        // The layout payload reaches the listener as raw JSON text.
        assertNotNull(call("OnScreenLayoutEvent {\"zones\":2}", 0));

        // Asks the server for the layout, which must go out as a getlayout event.
        assertTrue(sdk.NotifyToGetScreenLayout());
        assertNotNull(reply("iotevent.config.getlayout"));
    }

    @Test
    void urgentStopAndResumeAreAnswered() throws Exception {
        send("iotevent.urgent.forcestopall", "", "STOP1");
        assertNotNull(reply("iotevent.urgent.forcestopallsuccess", "STOP1"));
        assertNotNull(call("OnForceAllStop", 0));

        send("iotevent.urgent.forceresumeall", "", "RES1");
        assertNotNull(reply("iotevent.urgent.forceresumeallsuccess", "RES1"));
        assertNotNull(call("OnForceAllResume", 0));
    }

    @Test
    void snapshotIsAnsweredWithTheFileOrFailed() throws Exception {
        // Any bytes will do; the answer's binary field must be exactly their Base64.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Files.write(Path.of(store + "snapshot.png"), image);
        send("iotevent.program.snapshot", "", "SNAP1");
        JSONObject answer = reply("iotevent.program.snapshotsuccess", "SNAP1");
        assertEquals(Base64.getEncoder().encodeToString(image), data(answer).getString("binary"));

        // With the file gone, the same command must now be answered snapshotfailed.
        Files.delete(Path.of(store + "snapshot.png"));
        send("iotevent.program.snapshot", "", "SNAP2");
        assertNotNull(reply("iotevent.program.snapshotfailed", "SNAP2"));
    }

    @Test
    void deviceSideEventsAreReported() throws Exception {
        assertTrue(sdk.NotifySystemEvent("disk full"));
        // NotifySystemEvent publishes a hardwarderror event that carries the given text.
        assertNotNull(reply("iotevent.system.hardwarderror", "disk full"));
        sdk.Test("iotevent.system.hardwarderror");
        // Test publishes the same event with a fixed simulator text.
        assertNotNull(reply("iotevent.system.hardwarderror", "Simulator System Error Here!"));

        // publishMessage sends the JSON as given, so its own event name and source id come back.
        assertTrue(sdk.publishMessage("{\"iotevent\":{\"eventname\":\"raw\",\"eventsrcid\":\"RAW1\",\"eventdata\":\"\"}}"));
        assertNotNull(reply("raw", "RAW1"));
    }
}
