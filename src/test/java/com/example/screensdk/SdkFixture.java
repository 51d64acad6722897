/*
 * Runs the tests' MQTT and HTTP endpoints and records what the SDK does. It starts or reuses a
 * local broker and connects a client acting as the server: commands go out on /pk/dev/get, and the
 * iotevent of every message on /pk/dev/update is added to replies. Each listener callback is
 * logged as a string in calls, and most of them answer through the SDK's matching Notify method.
 * Tests call start first, build payloads with media and program, publish them with send, and then
 * poll with reply and call, which remove what they match.
 */
package com.example.screensdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The tests' side of the stand-ins: starts the broker from stubs/, plays the server on the
 * command topic, and is the application's four listeners, which record what they are given and
 * answer as the example does. Each test class runs in its own JVM, so it shares one SDK init.
 */
class SdkFixture implements ScreenIoTClientSDK.IMediaActionListener, ScreenIoTClientSDK.ISettingsActionListener,
        ScreenIoTClientSDK.IFirmwareListener, ScreenIoTClientSDK.IUrgentEventListener {

    /**
     * The SDK singleton that start initialises; the listener callbacks report back through it.
     */
    static final ScreenIoTClientSDK sdk = ScreenIoTClientSDK.getInstance();
    /**
     * Filled on the MQTT callback thread and drained by the test thread, so the list is
     * synchronized, and take also locks it while iterating.
     */
    static final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled from whatever threads the SDK uses to run the listeners.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until start has initialised the SDK, so it also marks start as done. Afterwards it
     * holds the store path read back from the SDK's config, which writeConfig ends with a slash.
     */
    static String store;
    /**
     * The result the settings listeners report; a test can set it to false to make them answer
     * with a failure.
     */
    static boolean bSettingsAnswer = true;
    private static MqttClient server;
    private static HttpServer http;

    private static void startBroker() throws Exception {
        // A broker already listening on 8883 is reused; otherwise mosquitto is launched with its
        // output in target/mosquitto.log.
        if (!brokerListening()) {
            Process broker = new ProcessBuilder("mosquitto", "-c", "stubs/mosquitto.conf")
                    .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
            // Only a broker launched here is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                broker.destroy();
                try { broker.waitFor(); } catch (InterruptedException e) { }
            }));
            // Waits up to 100 × 100 ms, about 10 s, for the port; if it never opens, the connect
            // below fails.
            for (int i = 0; i < 100 && !brokerListening(); i++)
                Thread.sleep(100);
        }
        // The nanoTime suffix keeps client ids distinct, since a broker drops a client when
        // another connects with the same id.
        server = new MqttClient("ssl://pk.localhost:8883", "server" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions opts = new MqttConnectOptions();
        // TLS with the JVM's default socket factory, so trust comes from the default trust store
        // settings.
        opts.setSocketFactory(SSLSocketFactory.getDefault());
        server.connect(opts);
        // Subscribes at QoS 1 and keeps only the iotevent object of each payload.
        server.subscribe("/pk/dev/update", 1, (topic, message) -> replies.add(
                JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8)).getJSONObject("iotevent")));
    }

    private static boolean brokerListening() {
        // Any exception while connecting counts as nothing listening.
        try (Socket s = new Socket("127.0.0.1", 8883)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The example's config with its local store in a new temporary folder; returns the file. */
    static String writeConfig() throws Exception {
        // A fresh temporary directory for each call, so every config starts with an empty store.
        Path dir = Files.createTempDirectory("screensdk");
        Files.createDirectories(dir.resolve("store"));
        JSONObject config = JSON.parseObject(Files.readString(Path.of("example/deviceconfig.json")));
        // The trailing slash matters because paths such as store + "snapshot.png" are built by
        // plain concatenation.
        config.getJSONObject("devicesystemparameter").put("localstorepath", dir + "/store/");
        Path file = dir.resolve("deviceconfig.json");
        Files.writeString(file, config.toJSONString());
        return file.toString();
    }

    /** Broker, server side, init with the four listeners and connectServer, once per JVM. */
    static synchronized void start() throws Exception {
        // If init fails, store stays null and the next call repeats everything. If only
        // connectServer fails, store is already set and later calls return at once.
        if (store != null)
            return;
        startBroker();
        // One instance is passed for all four listener parameters.
        SdkFixture listener = new SdkFixture();
        assertTrue(sdk.init(writeConfig(), false, listener, listener, listener, listener));
        store = ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getLocalstorepath();
        assertTrue(sdk.connectServer());
    }

    /**
     * Seconds since the epoch, the unit the program plan and period times use.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Serves the content over HTTP on loopback; returns its URL. */
    static synchronized String serve(String strName, byte[] content) throws Exception {
        if (http == null) {
            // Port 0 lets the OS pick a free port; the returned URL reads the actual port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }
        // HttpServer rejects a second context on the same path, so each name can be served only
        // once per JVM.
        http.createContext("/" + strName, exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + strName;
    }

    /**
     * The duration is always the string "3".
     */
    static JSONObject media(String strId, String strType, String strSource) {
        JSONObject media = new JSONObject();
        media.put("id", strId);
        media.put("type", strType);
        media.put("source", strSource);
        media.put("duration", "3");
        return media;
    }

    /** A program of one topic that shows the medias in turn, in one selfdefine period that ends with its plan. */
    static String program(String strId, long nStart, long nEnd, JSONObject... medias) {
        // The medialist holds only the ids; the full media objects go under medias.
        JSONArray mediaIds = new JSONArray();
        for (JSONObject media : medias)
            mediaIds.add(media.getString("id"));
        JSONObject content = new JSONObject();
        content.put("title", "title " + strId);
        content.put("notice", "notice " + strId);
        content.put("medialist", mediaIds);
        JSONObject topic = new JSONObject();
        topic.put("id", strId + "-topic");
        topic.put("content", content);
        JSONObject period = new JSONObject();
        period.put("starttime", nStart);
        period.put("endtime", nEnd);
        JSONObject section = new JSONObject();
        section.put("id", strId + "-section");
        section.put("planstart", nStart);
        section.put("planend", nEnd);
        section.put("plantype", "selfdefine");
        // A single period that covers the whole plan.
        section.put("periods", Arrays.asList(period));
        JSONObject program = new JSONObject();
        program.put("id", strId);
        program.put("type", "normal");
        program.put("publishseq", "1");
        program.put("medias", Arrays.asList(medias));
        program.put("topics", Arrays.asList(topic));
        // sections is one object, while periods and topics are arrays. For example, id "p1" yields
        // "p1-topic" and "p1-section".
        program.put("sections", section);
        return program.toJSONString();
    }

    /** The text eventdata of a report, parsed. */
    static JSONObject data(JSONObject event) {
        // eventdata is JSON carried as a string inside the event, so it is parsed a second time.
        return JSON.parseObject(event.getString("eventdata"));
    }

    /** Publishes a command in the envelope with all seven keys. */
    static void send(String strName, String strData, String strId) throws Exception {
        JSONObject event = new JSONObject();
        // Both ids carry strId, so a reply that echoes it in eventsrcid can be found with
        // reply(name, strId).
        event.put("eventid", strId);
        event.put("eventsrcid", strId);
        event.put("eventsenderid", "server");
        event.put("eventseq", "1");
        event.put("eventname", strName);
        // Milliseconds as a string, unlike the plan times, which are seconds.
        event.put("eventtimestamp", String.valueOf(System.currentTimeMillis()));
        event.put("eventdata", strData);
        JSONObject root = new JSONObject();
        root.put("iotevent", event);
        // QoS 1 and not retained, so only a device subscribed at that moment receives the command.
        server.publish("/pk/dev/get", root.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** The first event of that name on the update topic within 10 s, taken off the list; else null. */
    static JSONObject reply(String strName) throws InterruptedException {
        // An empty part matches every event, since contains("") is always true.
        return reply(strName, "");
    }

    /** The same, for an event whose eventsrcid and eventdata text hold strPart. */
    static JSONObject reply(String strName, String strPart) throws InterruptedException {
        // Concatenation turns a missing field into the text "null" rather than throwing.
        return take(replies, e -> strName.equals(e.getString("eventname"))
                && (e.getString("eventsrcid") + e.getString("eventdata")).contains(strPart), 10000);
    }

    /** The first listener call that starts with the text within the time, taken off the list; else null. */
    static String call(String strStart, long nMillis) throws InterruptedException {
        return take(calls, c -> c.startsWith(strStart), nMillis);
    }

    private static <T> T take(List<T> list, Predicate<T> match, long nMillis) throws InterruptedException {
        // Scans, removes the first match, or sleeps 50 ms and checks the deadline. Even a zero
        // wait gets one scan, and 10000 ms gives about 200 scans.
        long nEnd = System.currentTimeMillis() + nMillis;
        do {
            // Iterating a synchronizedList must hold its own monitor; concurrent adds wait
            // meanwhile.
            synchronized (list) {
                for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
                    T item = it.next();
                    if (match.test(item)) {
                        // Removing the match means each event is consumed once; an identical
                        // second event needs a second take.
                        it.remove();
                        return item;
                    }
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < nEnd);
        return null;
    }

    /**
     * Returns true so that callbacks which only record report success.
     */
    private static boolean record(String strCall) {
        calls.add(strCall);
        return true;
    }

    public boolean OnSetTextCommand(String zoneid, String mediaid) {
        return record("OnSetTextCommand " + zoneid + " " + mediaid);
    }

    public boolean OnMediaPlayCommand(String strMediaID, String MediaZoneID, ProgramMedia.MediaPlayCommand cmd) {
        return record("OnMediaPlayCommand " + strMediaID + " " + MediaZoneID + " " + cmd);
    }

    public boolean OnMediaDownloadStatus(String MediaId, ProgramMedia.MediaDownloadStatus downloadstatus) {
        return record("OnMediaDownloadStatus " + MediaId + " " + downloadstatus);
    }

    public boolean OnSnapShotCommand() {
        record("OnSnapShotCommand");
        // Answers with a snapshot.png path in the store directory.
        return sdk.NotifySnapshot(store + "snapshot.png");
    }

    public boolean OnScreenLayoutEvent(String to) {
        return record("OnScreenLayoutEvent " + to);
    }

    public boolean OnDisplaySettingsCommand(String settingname, String value) {
        record("OnDisplaySettingsCommand " + settingname + " " + value);
        return sdk.NotifyDisplaySettingsResult(settingname, value, bSettingsAnswer);
    }

    public boolean OnSystemSettingsCommand(String settingname, String value) {
        record("OnSystemSettingsCommand " + settingname + " " + value);
        return sdk.NotifySystemSettingsResult(settingname, value, bSettingsAnswer);
    }

    public boolean OnRestoreDefaultSettings() {
        record("OnRestoreDefaultSettings");
        return sdk.NotifyRestoreSettingsResult(true);
    }

    public boolean OnFirmwareUploadedEvent(ScreenFirmware firmware) {
        record("OnFirmwareUploadedEvent " + firmware.getId());
        // Starts the download as soon as the upload is announced.
        return sdk.NotifyFirmwareDownload();
    }

    public boolean OnFirmwareDownloadStatus(ScreenFirmware firmware, ScreenFirmware.FirmwareDownloadStatus downloadstatus) {
        record("OnFirmwareDownloadStatus " + firmware.getId() + " " + downloadstatus);
        // Only the finished status triggers the upgrade report; any other status is recorded and
        // acknowledged with true.
        if (downloadstatus == ScreenFirmware.FirmwareDownloadStatus.FW_DOWNLOAD_STATUS_FINISHED)
            return sdk.NotifyFirmwareUpgradingStatus(firmware, true);
        return true;
    }

    public boolean OnForceAllStop() {
        record("OnForceAllStop");
        // Always reports the stop as successful.
        return sdk.NotifyForceStopResult(true);
    }

    public boolean OnForceAllResume() {
        record("OnForceAllResume");
        // Always reports the resume as successful.
        return sdk.NotifyForceResumeResult(true);
    }
}
