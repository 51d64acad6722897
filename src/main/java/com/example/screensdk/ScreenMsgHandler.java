/*
 * Routes IoT event messages between this device and the server. Outgoing reports are built by the
 * Report* methods and passed to HandleServerMessage as MESSAGE_READYTOSENT, and
 * HandleMessageExternal forwards them as they are. Incoming server commands are dispatched by
 * event name in HandleMessageExternal. Five commands are answered later by app code: setparam,
 * forcestopall, forceresumeall, resetdefault and snapshot. These are parked in a lock-guarded
 * static map keyed by event name, and the matching Response* method builds the reply from the
 * parked command, publishes it and removes the entry. A Response* call therefore publishes nothing
 * unless its command arrived first.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Base64;

/**
 * Handles the events sent to and received from the server;
 * Commands that need an asynchronous answer are cached until the matching
 *  Response* method sends the result back;
 */

class ScreenMsgHandler {

    /**
     * Only CONNECT_TO_SERVER_SUCCESS, MESSAGE_ARRIAVIED and MESSAGE_READYTOSENT lead to any
     * handling in HandleServerMessage; CONNECT_TO_SERVER_FAILED and CONNECTION_LOST fall to its
     * default branch and are ignored.
     */
    public enum ScreenMsgType {
        CONNECT_TO_SERVER_SUCCESS, CONNECT_TO_SERVER_FAILED,
        CONNECTION_LOST, MESSAGE_ARRIAVIED, MESSAGE_READYTOSENT,
    }

    /**
     * Guards cacheMsgFromServer; all three cache helpers take the write lock, the lookup included,
     * so cache accesses never overlap.
     */
    private final static ReadWriteLock lockMapMsg = new ReentrantReadWriteLock();
    /**
     * Holds one pending command per event name, so a second command with the same name replaces an
     * earlier one that has not been answered yet.
     */
    private static Map<String, ScreenMsg> cacheMsgFromServer = new HashMap<String, ScreenMsg>();

    /**
     * Key in the snapshot reply's event data under which the Base64 text of the image file is
     * placed.
     */
    public final static String TAG_PROGRAM_SNAPSHOT_DATA = "binary";
    /**
     * Caps the raw snapshot file at 45 * 1024 = 46080 bytes; the Base64 text is about four thirds
     * of that, roughly 61440 characters, before the JSON wrapping.
     */
    private final static int SNAPSHOT_MAX_SIZE = 45 * 1024;

    /**
     * Keys the command by its own event name and always returns true.
     */
    private static boolean AddCacheScreenMessage(ScreenMsg msg) {
        lockMapMsg.writeLock().lock();
        cacheMsgFromServer.put(msg.getEventname(), msg);
        lockMapMsg.writeLock().unlock();
        return true;
    }

    /**
     * Removing a name that is not cached leaves the map unchanged, so Response* methods can call
     * this unconditionally.
     */
    private static boolean DelCacheScreenMessage(String strEventName) {
        lockMapMsg.writeLock().lock();
        cacheMsgFromServer.remove(strEventName);
        lockMapMsg.writeLock().unlock();
        return true;
    }

    /**
     * Returns null when no command of that name is pending, which the Response* methods treat as
     * nothing to answer.
     */
    private static ScreenMsg GetCacheScreenMessage(String strEventName) {
        ScreenMsg msg = null;
        lockMapMsg.writeLock().lock();
        msg = cacheMsgFromServer.get(strEventName);
        lockMapMsg.writeLock().unlock();
        return msg;
    }

    /**
     * A null msg only skips setting the data; HandleMessageExternal then returns false, but this
     * method still reports true.
     */
    public static boolean ReportSystemEvent(String strErrorMsg) {
        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient("iotevent.system.hardwarderror");
        if (msg != null)
            msg.setEventdata(strErrorMsg);
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    /**
     * Returns false with nothing sent when no firmware record is held. When a download is needed,
     * the download event is queued first and then the file is requested by firmware id and source.
     * Otherwise success is reported at once.
     */
    public static boolean ReportDownloadFirmware() {
        ScreenFirmware obj = ScreenIoTClientSDK.getScreenFirmware();
        if (obj == null)
            return false;

        if (obj.CheckDownloadNeeded()) {
            ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient("iotevent.firmware.download");
            HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
            ScreenIoTClientSDK.getDownloadManager().DownLoadFile(obj.getId(), obj.getSource());
        } else {
            ReportDownloadFirmwareResult(true);
        }

        return true;
    }

    /**
     * Sends no event data; the firmware record is only checked for presence, and bSuccess alone
     * picks the event name.
     */
    public static boolean ReportDownloadFirmwareResult(boolean bSuccess) {
        ScreenFirmware obj = ScreenIoTClientSDK.getScreenFirmware();
        if (obj == null)
            return false;

        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient(bSuccess ?
                "iotevent.firmware.downloadsuccess" :
                "iotevent.firmware.downloadfailed"
        );
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    /**
     * The firmware object is only null-checked; it adds nothing to the message.
     */
    public static boolean ReportFirmwareUpgrading(ScreenFirmware object, boolean bSuccess) {
        if (object == null)
            return false;

        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient(bSuccess ?
                "iotevent.firmware.upgradesuccess" :
                "iotevent.firmware.upgradefailed"
        );
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    public static boolean ReportGetScreenLayout() {
        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient("iotevent.config.getlayout");
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    /**
     * Event data is built by Program from the media id; msg is used without a null check, so a
     * null message would throw here.
     */
    public static boolean ReportProgramMediaDownload(String strMID) {
        String strEventData = Program.GetDownloadProgramMediaResponse(strMID);
        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient("iotevent.program.download");
        msg.setEventdata(strEventData);
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    /**
     * Uses the same Program builder as the download report, so both events carry the same kind of
     * data for a media id.
     */
    public static boolean ReportProgramMediaPlayError(String strMID) {
        String strEventData = Program.GetDownloadProgramMediaResponse(strMID);
        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient("iotevent.program.playerror");
        msg.setEventdata(strEventData);
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    /**
     * The caller supplies the event data as it is.
     */
    public static boolean ReportProgramMediaDownloadResult(boolean bSuccess, String strEventData) {
        ScreenMsg msg = ScreenMsg.GenerateScreenMessageFromClient(bSuccess ?
                "iotevent.program.downloadsuccess" :
                "iotevent.program.downloadfailed"
        );
        msg.setEventdata(strEventData);
        HandleServerMessage(ScreenMsgType.MESSAGE_READYTOSENT, msg);
        return true;
    }

    /**
     * Answers a parked setparam command and is published directly rather than through
     * HandleServerMessage, because the reply names are not in the forward list. The new value is
     * stored in the device config only on success.
     */
    public static boolean ResponseSettingsSetResult(String strSettingName, String strValue, boolean bSetSuccess) {
        ScreenMsg msg = GetCacheScreenMessage("iotevent.config.setparam");
        if (msg != null) {
            ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
            if (bSetSuccess) {
                msgSend.setEventname("iotevent.config.setparamsuccess");
                ScreenIoTClientSDK.getDeviceConfig().UpdateSetting(strSettingName, strValue);
            }
            else {
                msgSend.setEventname("iotevent.config.setparamfailed");
            }
            ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
        }
        // The entry is cleared even when nothing was pending, so a later call without a new
        // command publishes nothing.
        DelCacheScreenMessage("iotevent.config.setparam");
        return true;
    }

    /**
     * Same pattern as the settings reply: answers a parked forcestopall and then clears it.
     */
    public static boolean ResponseForceStopResult(boolean bSuccess) {
        ScreenMsg msg = GetCacheScreenMessage("iotevent.urgent.forcestopall");
        if (msg != null) {
            ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
            if (bSuccess)
                msgSend.setEventname("iotevent.urgent.forcestopallsuccess");
            else
                msgSend.setEventname("iotevent.urgent.forcestopallfailed");
            ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
        }
        DelCacheScreenMessage("iotevent.urgent.forcestopall");
        return true;
    }

    /**
     * Mirrors ResponseForceStopResult for the forceresumeall command.
     */
    public static boolean ResponseForceResumeResult(boolean bSuccess) {
        ScreenMsg msg = GetCacheScreenMessage("iotevent.urgent.forceresumeall");
        if (msg != null) {
            ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
            if (bSuccess)
                msgSend.setEventname("iotevent.urgent.forceresumeallsuccess");
            else
                msgSend.setEventname("iotevent.urgent.forceresumeallfailed");
            ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
        }
        DelCacheScreenMessage("iotevent.urgent.forceresumeall");
        return true;
    }

    /**
     * Answers a parked resetdefault command; bSuccess only selects the reply event name.
     */
    public static boolean ResponseRestoreSettingsResult(boolean bSuccess) {
        ScreenMsg msg = GetCacheScreenMessage("iotevent.config.resetdefault");
        if (msg != null) {
            ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
            if (bSuccess)
                msgSend.setEventname("iotevent.config.resetdefaultsuccess");
            else
                msgSend.setEventname("iotevent.config.resetdefaultfailed");
            ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
        }
        DelCacheScreenMessage("iotevent.config.resetdefault");
        return true;
    }

    /**
     * Reads the snapshot file, Base64-encodes it into a JSON object and answers the parked
     * snapshot command. A missing file or one over SNAPSHOT_MAX_SIZE gives a failed reply with
     * "{}" as data.
     */
    public static boolean ResponseSnapshotResult(String strSnapshotPath) {
        boolean bSuccess = true;
        JSONObject snapshotJson = new JSONObject();

        try{
            File file = new File(strSnapshotPath);
            if(!file.exists())
                bSuccess = false;
            else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // For a freshly opened local file, available() gives the remaining byte count,
                    // which is used as the whole file length.
                    int size = fis.available(); // Get size of buffer
                    // For example, a 50000-byte file exceeds 46080, so nothing is read and the
                    // reply is snapshotfailed.
                    if (size > SNAPSHOT_MAX_SIZE) {
                        bSuccess = false;
                    }
                    else {
                        byte[] readbuf = new byte[size];
                        // A single read call fills the buffer.
                        int iLen = fis.read(readbuf);
                        if (iLen != -1) {
                            String strImg = new String(Base64.encodeBase64(readbuf));
                            snapshotJson.put(TAG_PROGRAM_SNAPSHOT_DATA, strImg);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            bSuccess = false;
            // The finally block still runs before this return, so the server gets a snapshotfailed
            // reply even when reading throws.
            return true;
        }
        finally {
                // Runs on every path (missing file, oversize, success or exception), so the parked
                // command is answered and cleared exactly once per call.
                ScreenMsg msg = GetCacheScreenMessage("iotevent.program.snapshot");
                if (msg != null) {
                    ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
                    if (bSuccess)
                        msgSend.setEventname("iotevent.program.snapshotsuccess");
                    else
                        msgSend.setEventname("iotevent.program.snapshotfailed");
                    msgSend.setEventdata(snapshotJson.toJSONString());
                    ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
                }
                DelCacheScreenMessage("iotevent.program.snapshot");
        }
        return true;
    }

    /**
     * Entry point for both inbound server messages and outbound reports; it returns true whatever
     * the handler's result.
     */
    public static boolean HandleServerMessage(ScreenMsgType msgType, ScreenMsg msg) {
        switch (msgType) {
            case CONNECT_TO_SERVER_SUCCESS:
                HandleMessageExternal(msg);
                break;
            case MESSAGE_ARRIAVIED:
                HandleMessageExternal(msg);
                break;
            case MESSAGE_READYTOSENT:
                HandleMessageExternal(msg);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Event names are matched case-insensitively. Any exception in a branch, such as malformed
     * JSON or a missing SDK object, is caught and printed, and the method returns false. Unknown
     * names are only printed, and true is returned.
     */
    private static boolean HandleMessageExternal(ScreenMsg msg) {
        try{
            if (msg == null) {
                return false;
            }

            String strEventName = msg.getEventname();
            if (strEventName.equalsIgnoreCase("iotevent.config.register")
                    || strEventName.equalsIgnoreCase("iotevent.firmware.download")
                    || strEventName.equalsIgnoreCase("iotevent.firmware.downloadsuccess")
                    || strEventName.equalsIgnoreCase("iotevent.firmware.downloadfailed")
                    || strEventName.equalsIgnoreCase("iotevent.firmware.upgradesuccess")
                    || strEventName.equalsIgnoreCase("iotevent.firmware.upgradefailed")
                    || strEventName.equalsIgnoreCase("iotevent.system.hardwarderror")
                    || strEventName.equalsIgnoreCase("iotevent.config.getlayout")
                    || strEventName.equalsIgnoreCase("iotevent.program.download")
                    || strEventName.equalsIgnoreCase("iotevent.program.downloadsuccess")
                    || strEventName.equalsIgnoreCase("iotevent.program.downloadfailed")
                    || strEventName.equalsIgnoreCase("iotevent.program.playerror")
                    ) {
                //Dont process the event, just forward it to the server
                ScreenIoTClientSDK.getInstance().publishMessage(msg.getJsonRoot().toString());
            }
            else if (strEventName.equalsIgnoreCase("iotevent.config.getparam")) {
                // The getparam reply is whatever GenerateServerResponse builds; its event name is
                // not changed here.
                ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
                ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
            }
            else if (strEventName.equalsIgnoreCase("iotevent.config.setparam")) {
                // Event data must be a JSON object holding either devicesystemparameter or
                // devicedisplayparameter. For example,
                // {"devicedisplayparameter":{"brightness":"80"}} leads to
                // OnDisplaySettingsCommand("brightness", "80").
                String strEventData = msg.getEventdata();
                JSONObject obj = JSON.parseObject(strEventData);
                ScreenIoTClientSDK.ISettingsActionListener iSettingsActionListener = ScreenIoTClientSDK.getSettingsActionListener();
                // Without a settings listener the command is not cached, so
                // ResponseSettingsSetResult will find nothing and no reply is sent.
                if (iSettingsActionListener != null) {
                    // Cached before the key checks, so a command with neither key stays parked
                    // until the next ResponseSettingsSetResult call.
                    AddCacheScreenMessage(msg);
                    JSONObject jsonObject = null;
                    if (obj.containsKey("devicesystemparameter")) {
                        jsonObject = obj.getJSONObject("devicesystemparameter");
                        // Only the first key of the nested object is used, and its position
                        // depends on the parsed object's key order. An empty object throws here
                        // and ends in the outer catch.
                        String strParam = jsonObject.keySet().toArray()[0].toString();
                        String strValue = jsonObject.getString(strParam);
                        iSettingsActionListener.OnSystemSettingsCommand(strParam, strValue);
                    }
                    else if (obj.containsKey("devicedisplayparameter")) {
                        jsonObject = obj.getJSONObject("devicedisplayparameter");
                        String strParam = jsonObject.keySet().toArray()[0].toString();
                        String strValue = jsonObject.getString(strParam);
                        iSettingsActionListener.OnDisplaySettingsCommand(strParam, strValue);
                    }
                }
            }
            else if (strEventName.equalsIgnoreCase("iotevent.firmware.newversion")) {
                // A null result from parsing means the data could not be turned into a firmware
                // record, and the reply becomes newversionerror.
                ScreenFirmware fwObj = ScreenFirmware.GeneratorFirmwareObject(msg.getEventdata());
                ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
                if (fwObj != null) {
                    // The held firmware record is updated before the reply and the listener
                    // callback, so the listener receives the new values. getScreenFirmware() is
                    // assumed non-null here.
                    ScreenIoTClientSDK.getScreenFirmware().Update(fwObj);
                    msgSend.setEventname("iotevent.firmware.newversionget");
                    ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());

                    ScreenIoTClientSDK.IFirmwareListener iFirmwareListener = ScreenIoTClientSDK.getFirmwareListener();
                    if (iFirmwareListener != null)
                        iFirmwareListener.OnFirmwareUploadedEvent(ScreenIoTClientSDK.getScreenFirmware());
                }
                else {
                    msgSend.setEventname("iotevent.firmware.newversionerror");
                    ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
                }
            }
            else if (strEventName.equalsIgnoreCase("iotevent.urgent.forcestopall")) {
                // Cached before the listener check, so ResponseForceStopResult can answer even
                // without a listener. Playback is stopped only when a listener is registered.
                AddCacheScreenMessage(msg);
                ScreenIoTClientSDK.IUrgentEventListener iUrgentEventListener = ScreenIoTClientSDK.getUrgentEventListener();
                if (iUrgentEventListener != null) {
                    ScreenIoTClientSDK.getProgramDisplay().ForceStopAll();
                    iUrgentEventListener.OnForceAllStop();
                }
            }
            else if (strEventName.equalsIgnoreCase("iotevent.urgent.forceresumeall")) {
                // Same as forcestopall: cached first, and playback is resumed only if an
                // urgent-event listener exists.
                AddCacheScreenMessage(msg);
                ScreenIoTClientSDK.IUrgentEventListener iUrgentEventListener = ScreenIoTClientSDK.getUrgentEventListener();
                if (iUrgentEventListener != null) {
                    ScreenIoTClientSDK.getProgramDisplay().ForceResumeAll();
                    iUrgentEventListener.OnForceAllResume();
                }
            }
            else if (strEventName.equalsIgnoreCase("iotevent.config.resetdefault")) {
                // Parked for ResponseRestoreSettingsResult; without a settings listener nothing
                // restores, and the entry waits for a reply call.
                AddCacheScreenMessage(msg);
                ScreenIoTClientSDK.ISettingsActionListener iSettingsActionListener = ScreenIoTClientSDK.getSettingsActionListener();
                if (iSettingsActionListener != null) {
                    iSettingsActionListener.OnRestoreDefaultSettings();
                }
            }
            else if (strEventName.equalsIgnoreCase("iotevent.program.snapshot")) {
                // Parked for ResponseSnapshotResult, which the app calls with the image path once
                // the snapshot is taken.
                AddCacheScreenMessage(msg);
                ScreenIoTClientSDK.IMediaActionListener iMediaActionListener = ScreenIoTClientSDK.getMediaActionListener();
                if (iMediaActionListener != null) {
                    iMediaActionListener.OnSnapShotCommand();
                }
            }
            else if (strEventName.equalsIgnoreCase("iotevent.config.setlayout")) {
                // Answered synchronously from the listener's return value. With no listener bRst
                // stays false, and the reply is setlayoutfailed.
                ScreenIoTClientSDK.IMediaActionListener iMediaActionListener = ScreenIoTClientSDK.getMediaActionListener();
                boolean bRst = false;
                if (iMediaActionListener != null) {
                    bRst = iMediaActionListener.OnScreenLayoutEvent(msg.getEventdata());
                }
                ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
                msgSend.setEventname(bRst ? "iotevent.config.setlayoutsuccess"
                        : "iotevent.config.setlayoutfailed"
                );
                ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
            }
            else if (strEventName.equalsIgnoreCase("iotevent.program.publish")) {
                // The program is added and then flushed only when parsing succeeds. Both replies
                // clear the event data so the program body is not echoed back.
                String strEventData = msg.getEventdata();
                Program programObject = Program.GeneratorProgramObject(strEventData);
                ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
                if (programObject == null) {
                    msgSend.setEventname("iotevent.program.publishfailed");
                    msgSend.setEventdata("");
                }
                else {
                    msgSend.setEventname("iotevent.program.publishsuccess");
                    msgSend.setEventdata("");
                    ScreenIoTClientSDK.getProgramManager().AddProgram(programObject);
                    ScreenIoTClientSDK.getProgramManager().Flush();
                }
                ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
            }
            else if (strEventName.equalsIgnoreCase("iotevent.program.remove")) {
                // The event data is passed as it is to the program manager; its boolean result
                // picks the reply name.
                String strEventData = msg.getEventdata();
                ScreenMsg msgSend = ScreenMsg.GenerateServerResponse(msg);
                if (!ScreenIoTClientSDK.getProgramManager().DelProgramList(strEventData))
                    msgSend.setEventname("iotevent.program.removefailed");
                else
                    msgSend.setEventname("iotevent.program.removesucess");
                ScreenIoTClientSDK.getInstance().publishMessage(msgSend.getJsonRoot().toJSONString());
            }
            else
                System.err.print("Invalid Event Supported! Name: " + strEventName);
        }
        catch (Exception e) {
            System.err.print("Handle Message External Exception: \n" + e.getMessage());
            return false;
        }
        return true;
    }
}
