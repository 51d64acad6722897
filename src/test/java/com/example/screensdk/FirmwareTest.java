/*
 * Follows one firmware record from announcement to upgrade report. A newversion event must be
 * answered newversionget and raise OnFirmwareUploadedEvent. The listener's answer then leads to a
 * download request, downloadsuccess, the FINISHED callback and upgradesuccess. The served bytes
 * must end up as fw1.apk in the store, and the record in the firmware config file.
 */
package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FirmwareTest {

    @BeforeAll
    static void startSdk() throws Exception {
        start();
    }

    @Test
    void newFirmwareIsStoredDownloadedAndItsUpgradeReported() throws Exception {
        String strSource = serve("fw1.apk", "firmware 2.0.0".getBytes());
        // The id fw1 and a version not yet stored make a download necessary.
        send("iotevent.firmware.newversion", "{\"type\":\"apk\",\"id\":\"fw1\",\"version\":\"2.0.0\",\"source\":\"" + strSource + "\"}", "FW1");
        assertNotNull(reply("iotevent.firmware.newversionget", "FW1"));
        assertNotNull(call("OnFirmwareUploadedEvent fw1", 5000));
        // The announced record is already held before any download happens.
        assertEquals(strSource, ScreenIoTClientSDK.getScreenFirmware().getSource());

        assertNotNull(reply("iotevent.firmware.download", "fw1"));
        assertNotNull(reply("iotevent.firmware.downloadsuccess"));
        assertNotNull(call("OnFirmwareDownloadStatus fw1 FW_DOWNLOAD_STATUS_FINISHED", 5000));
        assertEquals("firmware 2.0.0", Files.readString(Path.of(store + "fw1.apk")));
        // The firmware config written to the store parses back to the same id.
        assertEquals("fw1", ScreenFirmware.GeneratorFirmwareObject(Files.readString(Path.of(store + ScreenFirmware.TAG_FIRMWARE_CONFIG))).getId());
        assertNotNull(reply("iotevent.firmware.upgradesuccess"));

        // Without an id, the announcement is refused with newversionerror.
        send("iotevent.firmware.newversion", "{\"type\":\"apk\",\"version\":\"3.0.0\",\"source\":\"" + strSource + "\"}", "FW2");
        assertNotNull(reply("iotevent.firmware.newversionerror", "FW2"));

        // a record without a version needs no download
        send("iotevent.firmware.newversion", "{\"type\":\"apk\",\"id\":\"fw3\",\"source\":\"" + strSource + "\"}", "FW3");
        assertNotNull(reply("iotevent.firmware.newversionget", "FW3"));
        assertNotNull(reply("iotevent.firmware.downloadsuccess"));
    }
}
