/*
 * Checks program handling end to end against files served by the fixture: publish answers, media
 * lookup, download reports and stored files, removal that keeps a file while another program uses
 * it, play-error reports and the play schedule. program(id, start, end, medias...) builds a
 * publish payload whose period is in epoch seconds, and media(id, type, url) builds one media
 * entry. Periods are taken relative to now(), so schedules depend on when each test starts.
 */
package com.example.screensdk;

import static com.example.screensdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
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
        assertNotNull(reply("iotevent.program.publishsuccess", "PUB1"));

        assertEquals(strSource, sdk.GetMediaObjectByID("m1").getSource());
        // An unknown id yields null rather than throwing.
        assertNull(sdk.GetMediaObjectByID("unknown"));

        // Download reports name the media as a quoted JSON string, hence the escaped quotes in the
        // matched text.
        assertNotNull(reply("iotevent.program.download", "\"m1\""));
        JSONObject done = data(reply("iotevent.program.downloadsuccess", "\"m1\""));
        // programid and medias are JSON arrays held as strings.
        assertEquals("[\"p1\"]", done.getString("programid"));
        assertEquals("[\"m1\"]", done.getString("medias"));
        assertNotNull(call("OnMediaDownloadStatus m1 MEDIA_DOWNLOAD_STATUS_FINISHED", 5000));
        assertEquals("m1 image", Files.readString(Path.of(store + "m1.png")));
        // Once downloaded, the media's path becomes the store path followed by m1.png.
        assertEquals(store + "m1.png", sdk.GetMediaObjectByID("m1").getPath());
    }

    @Test
    void publishFailsWithoutSectionsAndAnUnreachableMediaIsReportedFailed() throws Exception {
        // A program with no media and no topics is refused as a whole.
        send("iotevent.program.publish", "{\"id\":\"bad\",\"medias\":[],\"topics\":[]}", "PUBBAD");
        assertNotNull(reply("iotevent.program.publishfailed", "PUBBAD"));

        int nClosedPort;
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so m8's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            nClosedPort = socket.getLocalPort();
        }
        // a malformed source is not downloaded and holds up no other download; a not-found answer fails
        send("iotevent.program.publish", program("p8", now() + 3600, now() + 7200,
                media("m8", "image/png", "http://127.0.0.1:" + nClosedPort + "/m8.png"), media("m9", "image/png", "not a url"),
                media("m10", "image/png", serve("m10.png", new byte[1]).replace("m10", "gone"))), "PUB8");
        // The publish still succeeds, and each bad media then fails on its own.
        assertNotNull(reply("iotevent.program.publishsuccess", "PUB8"));
        assertNotNull(reply("iotevent.program.downloadfailed", "\"m8\""));
        assertNotNull(call("OnMediaDownloadStatus m8 MEDIA_DOWNLOAD_STATUS_ERROR", 5000));
        // m10's URL names gone.png, which the server does not have, so the download is answered
        // not found.
        assertNotNull(reply("iotevent.program.downloadfailed", "\"m10\""));
        // A failed download leaves no file behind.
        assertFalse(Files.exists(Path.of(store + "m10.png")));
    }

    @Test
    void removeReleasesAMediaFileOnceNoProgramUsesIt() throws Exception {
        // Both programs share this one media entry, so a single file backs both of them.
        JSONObject shared = media("m5", "image/png", serve("m5.png", new byte[1]));
        send("iotevent.program.publish", program("p5", now() + 3600, now() + 7200, shared), "PUB5");
        send("iotevent.program.publish", program("p6", now() + 3600, now() + 7200, shared), "PUB6");
        assertNotNull(reply("iotevent.program.downloadsuccess", "\"m5\""));
        Path file = Path.of(store + "m5.png");

        send("iotevent.program.remove", "[{\"id\":\"p5\",\"publishseq\":\"1\"}]", "DEL5");
        assertNotNull(reply("iotevent.program.removesucess", "DEL5"));
        // p6 still uses m5, so its file must stay.
        assertTrue(Files.exists(file));
        send("iotevent.program.remove", "[{\"id\":\"p6\",\"publishseq\":\"1\"}]", "DEL6");
        assertNotNull(reply("iotevent.program.removesucess", "DEL6"));
        // Removing the last program that uses the media deletes its file and forgets the media.
        assertFalse(Files.exists(file));
        assertNull(sdk.GetMediaObjectByID("m5"));

        // A remove payload that is not a JSON list is answered removefailed.
        send("iotevent.program.remove", "not a list", "DELBAD");
        assertNotNull(reply("iotevent.program.removefailed", "DELBAD"));
    }

    @Test
    void playErrorIsReportedWithItsMedia() throws Exception {
        send("iotevent.program.publish", program("p2", now() + 3600, now() + 7200, media("m2", "image/png", serve("m2.png", new byte[1]))), "PUB2");
        assertNotNull(reply("iotevent.program.publishsuccess", "PUB2"));

        // Reporting ERROR must publish playerror naming both the media and its program.
        assertTrue(sdk.NotifyMediaPlayStatus("m2", "media", ProgramMedia.MediaPlayStatus.MEDIA_PLAY_STATUS_ERROR));
        JSONObject error = data(reply("iotevent.program.playerror", "\"m2\""));
        assertEquals("[\"p2\"]", error.getString("programid"));
        assertEquals("[\"m2\"]", error.getString("medias"));

        // Test sends a playerror for a fixed simulator media id.
        sdk.Test("iotevent.program.playerror");
        assertNotNull(reply("iotevent.program.playerror", "\"SimulatorMediaID\""));
    }

    @Test
    void programsPlayWithinTheirPeriodsEachMediaForItsInterval() throws Exception {
        long nStart = now();
        // p3 started 50 s ago and ends 16 s from now; p4 runs from 25 s to 60 s after the start.
        send("iotevent.program.publish", program("p3", nStart - 50, nStart + 16,
                media("a", "image/png", serve("a.png", new byte[1])), media("b", "image/png", serve("b.png", new byte[1]))), "PUB3");
        send("iotevent.program.publish", program("p4", nStart + 25, nStart + 60, media("c", "image/png", serve("c.png", new byte[1]))), "PUB4");

        // a running period plays at once, each media for the device's interval of 5 s, round after round
        long nPlayA = nextPlayCommand("a PLAY", 8000);
        // The program's title text must be set by the time its first media plays.
        assertNotNull(call("OnSetTextCommand title p3 title", 0));
        long nStopA = nextPlayCommand("a STOP", 8000);
        // Each interval is allowed 1.5 s either way, so any gap from 3.5 s to 6.5 s passes.
        assertEquals(5000, nStopA - nPlayA, 1500);
        long nPlayB = nextPlayCommand("b PLAY", 3000);
        assertEquals(5000, nextPlayCommand("b STOP", 8000) - nPlayB, 1500);
        // After b, the round starts over at a while p3's period lasts.
        nextPlayCommand("a PLAY", 5000);

        // a later period plays from its start, not before (5 s margin)
        assertNotNull(call("OnMediaPlayCommand c media MEDIA_PLAY_COMMAND_PLAY", 40000));
        long nPlayC = System.currentTimeMillis();
        // Allows 5 s of lead before p4's start: with nStart 1000, a PLAY at 1021 s passes the
        // check of 1020 and one at 1019 s fails.
        assertTrue(nPlayC / 1000 >= nStart + 25 - 5, "played " + (nPlayC / 1000 - nStart) + " s after publishing");
    }

    /** Waits for the next play command of any media, which must be that one; returns when it came. */
    private static long nextPlayCommand(String strExpected, long nMillis) throws InterruptedException {
        // A wrong media or command fails the equality check below rather than being skipped.
        String strCall = call("OnMediaPlayCommand ", nMillis);
        if (strCall == null)
            fail("no play command within " + nMillis + " ms, expected " + strExpected);
        // For example, "a PLAY" splits into the media id a and the suffix PLAY of
        // MEDIA_PLAY_COMMAND_PLAY.
        String[] parts = strExpected.split(" ");
        assertEquals("OnMediaPlayCommand " + parts[0] + " media MEDIA_PLAY_COMMAND_" + parts[1], strCall);
        // The time is taken on return rather than at the callback, which is why callers compare
        // gaps with a tolerance.
        return System.currentTimeMillis();
    }
}
