package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgramTest {

    @BeforeAll
    static void startSdk() throws Exception {
        start();
    }

    @Test
    void publishRegistersDownloadsAndReportsTheMedia() throws Exception {
        String strSource = serve("m1.png", "m1 image".getBytes());
        send("iotevent.program.publish", program("p1", now() + 3600, now() + 7200, media("m1", "image/png", strSource)), "PUB1");
        assertNotNull(reply("iotevent.program.publishsuccess"));

        assertEquals(strSource, sdk.GetMediaObjectByID("m1").getSource());
        assertNull(sdk.GetMediaObjectByID("unknown"));

        assertEquals("[\"m1\"]", data(reply("iotevent.program.download")).getString("medias"));
        JSONObject done = data(reply("iotevent.program.downloadsuccess"));
        assertEquals("[\"p1\"]", done.getString("programid"));
        assertEquals("[\"m1\"]", done.getString("medias"));
        assertNotNull(call("OnMediaDownloadStatus m1 MEDIA_DOWNLOAD_STATUS_FINISHED", 5000));
        assertEquals("m1 image", Files.readString(Path.of(store + "m1.png")));
        assertEquals(store + "m1.png", sdk.GetMediaObjectByID("m1").getPath());
    }

    @Test
    void playErrorIsReportedWithItsMedia() throws Exception {
        send("iotevent.program.publish", program("p2", now() + 3600, now() + 7200, media("m2", "image/png", serve("m2.png", new byte[1]))), "PUB2");
        assertNotNull(reply("iotevent.program.publishsuccess"));

        assertTrue(sdk.NotifyMediaPlayStatus("m2", "media", ProgramMedia.MediaPlayStatus.MEDIA_PLAY_STATUS_ERROR));
        JSONObject error = data(reply("iotevent.program.playerror"));
        assertEquals("[\"p2\"]", error.getString("programid"));
        assertEquals("[\"m2\"]", error.getString("medias"));

        sdk.Test("iotevent.program.playerror");
        assertEquals("[\"SimulatorMediaID\"]", data(reply("iotevent.program.playerror")).getString("medias"));
    }
}
