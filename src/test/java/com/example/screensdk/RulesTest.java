/*
 * Covers message parsing, program periods, the need for a firmware download, config saving and
 * printing, and display-slot ordering, without any server exchange. Each test builds its own
 * objects, except the firmware test, which first loads a config into the SDK's shared
 * DeviceConfig.
 */
package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, checked on the classes themselves. */
class RulesTest {

    @Test
    void serverMessageNeedsAllSevenKeys() {
        // All seven keys are required: the full event parses, and each pass of the loop removes
        // exactly one key and expects null.
        String[] keys = {"eventid", "eventsrcid", "eventsenderid", "eventseq", "eventname", "eventtimestamp", "eventdata"};
        JSONObject event = new JSONObject();
        for (String strKey : keys)
            event.put(strKey, "x");
        assertNotNull(ScreenMsg.GenerateScreenMessageFromServerMsg("{\"iotevent\":" + event + "}"));
        for (String strMissing : keys) {
            // The copy keeps the full event intact for the next key.
            JSONObject lacking = new JSONObject(event);
            lacking.remove(strMissing);
            // The missing key becomes the assertion message, naming the key whose absence was
            // wrongly accepted.
            assertNull(ScreenMsg.GenerateScreenMessageFromServerMsg("{\"iotevent\":" + lacking + "}"), strMissing);
        }
    }

    @Test
    void programPlanMustStartBeforeItEndsAndNotHaveEnded() {
        long nNow = now();
        // A period that started before now and ends after it is accepted; an equal start and end,
        // or an end already past, yields null.
        assertNotNull(Program.GeneratorProgramObject(program("r1", nNow - 10, nNow + 10)));
        assertNull(Program.GeneratorProgramObject(program("r2", nNow + 10, nNow + 10)));
        assertNull(Program.GeneratorProgramObject(program("r3", nNow - 20, nNow - 10)));
    }

    @Test
    void firmwareIsDownloadedForANewVersionNotYetStored() throws Exception {
        // Loads a config into the SDK's shared DeviceConfig before any firmware check.
        assertTrue(ScreenIoTClientSDK.getDeviceConfig().Initialze(writeConfig()));
        ScreenFirmware firmware = new ScreenFirmware();
        firmware.setVersion("1.0.0");
        // A record with version 1.0.0 and no path is not downloaded.
        assertFalse(firmware.CheckDownloadNeeded());

        Path file = Files.createTempDirectory("firmware").resolve("fw.apk");
        firmware.setVersion("2.0.0");
        firmware.setPath(file.toString());
        // With version 2.0.0 and its file absent a download is needed; once the file exists it is
        // not.
        assertTrue(firmware.CheckDownloadNeeded());
        Files.write(file, new byte[1]);
        assertFalse(firmware.CheckDownloadNeeded());
    }

    @Test
    void configFlushWritesEveryServerLinkField() throws Exception {
        String strFile = writeConfig();
        DeviceConfig config = new DeviceConfig();
        assertTrue(config.Initialze(strFile));
        // UnInitialze writes the loaded config back, and the reload below shows that region and
        // port survived.
        assertTrue(config.UnInitialze());

        DeviceConfig reloaded = new DeviceConfig();
        assertTrue(reloaded.Initialze(strFile));
        assertEquals("east", reloaded.getDeviceServerLink().getRegion());
        assertEquals("8883", reloaded.getDeviceServerLink().getTargetserverport());

        // a file that cannot be written is reported as not saved
        Files.delete(Path.of(strFile));
        // A directory in the file's place makes the write fail, and Flush must report false rather
        // than throw.
        Files.createDirectory(Path.of(strFile));
        assertFalse(reloaded.Flush());
    }

    @Test
    void configLackingASectionStillPrints() throws Exception {
        JSONObject json = JSON.parseObject(Files.readString(Path.of("example/deviceconfig.json")));
        // With the display section removed, toString must print null for it as the last part.
        json.remove("devicedisplayparameter");
        Path file = Files.createTempFile("deviceconfig", ".json");
        Files.writeString(file, json.toJSONString());
        DeviceConfig config = new DeviceConfig();
        assertTrue(config.Initialze(file.toString()));
        assertTrue(config.toString().endsWith(",null"));
    }

    @Test
    void displaySlotsSortByTheirStart() {
        // Slots sort by their start, e.g. (10,20), (15,30) and (5,8) sort to starts 5, 10 and 15.
        List<ProgramDisplaySlot> slots = new ArrayList<>(List.of(new ProgramDisplaySlot(10, 20),
                new ProgramDisplaySlot(15, 30), new ProgramDisplaySlot(5, 8)));
        Collections.sort(slots);
        assertEquals(List.of(5L, 10L, 15L), slots.stream().map(ProgramDisplaySlot::getStart).toList());
    }
}
