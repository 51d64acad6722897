/*
 * Models one IoT event message exchanged between a display device and its server as a fastjson
 * tree of the form {"iotevent": {seven keys}}, with string fields that mirror those keys. Every
 * setter writes both the field and the tree, so the tree from getJsonRoot is what goes out.
 * Messages come from three paths: parsing server text, building a new device event by name, or
 * turning a received server command into its reply in place. Sender id, payloads and firmware
 * details come from the static ScreenIoTClientSDK state, and sequence numbers come from one
 * process-wide counter.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

class ScreenMsg {
    /**
     * Tree the setters write into. The no-argument constructor creates it and the other
     * constructor adopts the caller's tree. Setters need it to hold a JSON object under
     * "iotevent".
     */
    private JSONObject jsonRoot = null;
    /**
     * String mirrors of the seven event keys. They start as "" and change only through the
     * setters, so a tree adopted by the JSON constructor is not reflected here until each setter
     * is called.
     */
    private String eventid = "";
    private String eventsrcid = "";
    private String eventsenderid = "";
    private String eventseq = "";
    private String eventname = "";
    private String eventtimestamp = "";
    private String eventdata = "";

    /**
     * Shared by every message in the process. GetSequenceNumber is the only code that changes it,
     * so the first number handed out is 1.
     */
    private static long SEQUENCE_NUMBER = 0;

    /**
     * Key of the outer object, and below it the seven keys inside it. The parser requires all
     * seven to be present.
     */
    public static final String TAG_IOT_EVENT = "iotevent";
    public static final String TAG_IOT_EVENT_ID = "eventid";
    public static final String TAG_IOT_EVENT_SRC_ID = "eventsrcid";
    public static final String TAG_IOT_EVENT_SENDERID = "eventsenderid";
    public static final String TAG_IOT_EVENT_SEQ = "eventseq";
    public static final String TAG_IOT_EVENT_NAME = "eventname";
    public static final String TAG_IOT_EVENT_TIMESTATMP = "eventtimestamp";
    public static final String TAG_IOT_EVENT_EVENTDATA = "eventdata";

    //------------------------------------Config------------------------------------
    public static final String IOTEVENT_CONFIG_GETPARAM = "iotevent.config.getparam";
    /**
     * Event names, each a request name with failed and success variants where present. The
     * builders compare them ignoring case.
     */
    public static final String IOTEVENT_CONFIG_GETPARAM_FAILED = "iotevent.config.getparamfailed";
    public static final String IOTEVENT_CONFIG_GETPARAM_SUCCESS = "iotevent.config.getparamsuccess";
    public static final String IOTEVENT_CONFIG_REGISTER = "iotevent.config.register";
    public static final String IOTEVENT_CONFIG_REGISTER_FAILED = "iotevent.config.registerfailed";
    public static final String IOTEVENT_CONFIG_REGISTER_SUCCESS = "iotevent.config.registersuccess";
    public static final String IOTEVENT_CONFIG_SETPARAM = "iotevent.config.setparam";
    public static final String IOTEVENT_CONFIG_SETPARAM_FAILED = "iotevent.config.setparamfailed";
    public static final String IOTEVENT_CONFIG_SETPARAM_SUCCESS = "iotevent.config.setparamsuccess";
    public static final String IOTEVENT_CONFIG_RESETDEFAULT = "iotevent.config.resetdefault";
    public static final String IOTEVENT_CONFIG_RESETDEFAULTFAILED = "iotevent.config.resetdefaultfailed";
    public static final String IOTEVENT_CONFIG_RESETDEFAULTSUCCESS = "iotevent.config.resetdefaultsuccess";
    public static final String IOTEVENT_CONFIG_GETLAYOUT = "iotevent.config.getlayout";
    public static final String IOTEVENT_CONFIG_SETLAYOUT = "iotevent.config.setlayout";
    public static final String IOTEVENT_CONFIG_SETLAYOUTSUCCESS = "iotevent.config.setlayoutsuccess";
    public static final String IOTEVENT_CONFIG_SETLAYOUTFAILED = "iotevent.config.setlayoutfailed";

    //------------------------------------Firmware------------------------------------
    public static final String IOTEVENT_FIRMWARE_NEWVERSION = "iotevent.firmware.newversion";
    public static final String IOTEVENT_FIRMWARE_NEWVERSIONGET = "iotevent.firmware.newversionget";
    public static final String IOTEVENT_FIRMWARE_NEWVERSIONERROR = "iotevent.firmware.newversionerror";
    public static final String IOTEVENT_FIRMWARE_DOWNLOAD = "iotevent.firmware.download";
    public static final String IOTEVENT_FIRMWARE_DOWNLOAD_FAILED = "iotevent.firmware.downloadfailed";
    public static final String IOTEVENT_FIRMWARE_DOWNLOAD_SUCCESS = "iotevent.firmware.downloadsuccess";
    public static final String IOTEVENT_FIRMWARE_UPGRADE_FAILED = "iotevent.firmware.upgradefailed";
    public static final String IOTEVENT_FIRMWARE_UPGRADE_SUCCESS = "iotevent.firmware.upgradesuccess";

    //------------------------------------Program------------------------------------
    public static final String IOTEVENT_PROGRAM_SNAPSHOT = "iotevent.program.snapshot";
    public static final String IOTEVENT_PROGRAM_SNAPSHOTFAILED = "iotevent.program.snapshotfailed";
    public static final String IOTEVENT_PROGRAM_SNAPSHOTSUCCESS = "iotevent.program.snapshotsuccess";
    public static final String IOTEVENT_PROGRAM_PUBLISH = "iotevent.program.publish";
    public static final String IOTEVENT_PROGRAM_PUBLISHSUCCESS = "iotevent.program.publishsuccess";
    public static final String IOTEVENT_PROGRAM_PUBLISHFAILED = "iotevent.program.publishfailed";
    public static final String IOTEVENT_PROGRAM_REMOVE = "iotevent.program.remove";
    public static final String IOTEVENT_PROGRAM_REMOVEFAILED = "iotevent.program.removefailed";
    public static final String IOTEVENT_PROGRAM_REMOVESUCCESS = "iotevent.program.removesucess";
    public static final String IOTEVENT_PROGRAM_DOWNLOAD = "iotevent.program.download";
    public static final String IOTEVENT_PROGRAM_DOWNLOAD_FAILED = "iotevent.program.downloadfailed";
    public static final String IOTEVENT_PROGRAM_DOWNLOAD_SUCCESS = "iotevent.program.downloadsuccess";
    public static final String IOTEVENT_PROGRAM_PLAY_ERROR = "iotevent.program.playerror";
    public static final String IOTEVENT_PROGRAM_SWITCH_FAILED = "iotevent.program.switchfailed";
    public static final String IOTEVENT_PROGRAM_SWITCH_SUCCESS = "iotevent.program.switchsuccess";

    //------------------------------------System------------------------------------
    public static final String IOTEVENT_SYSTEM_HARDWARD_ERROR = "iotevent.system.hardwarderror";

    //------------------------------------Urgent------------------------------------
    public static final String IOTEVENT_URGENT_FORCESTOPALL = "iotevent.urgent.forcestopall";
    public static final String IOTEVENT_URGENT_FORCESTOPALLFAILED = "iotevent.urgent.forcestopallfailed";
    public static final String IOTEVENT_URGENT_FORCESTOPALLSUCCESS = "iotevent.urgent.forcestopallsuccess";
    public static final String IOTEVENT_URGENT_FORCERESUMEALL = "iotevent.urgent.forceresumeall";
    public static final String IOTEVENT_URGENT_FORCERESUMEALLFAILED = "iotevent.urgent.forceresumeallfailed";
    public static final String IOTEVENT_URGENT_FORCERESUMEALLSUCCESS = "iotevent.urgent.forceresumeallsuccess";

    /**
     * The empty inner object must be stored first because every setter looks it up. The seven
     * setter calls then put each key with "", so even an unfilled message serializes with all the
     * keys GenerateScreenMessageFromServerMsg checks for.
     */
    public ScreenMsg(){
        jsonRoot = new JSONObject();
        JSONObject obj = new JSONObject();
        jsonRoot.put(TAG_IOT_EVENT, obj);
        setEventid("");
        setEventsrcid("");
        setEventsenderid("");
        setEventseq("");
        setEventname("");
        setEventtimestamp("");
        setEventdata("");
    }

    /**
     * Keeps the caller's tree itself, not a copy, so later setter calls change that tree too. The
     * string fields stay "" here, and the caller must run the setters to fill them.
     */
    public ScreenMsg(JSONObject jRoot){
        jsonRoot = jRoot;
    }

    /**
     * Returns the live tree. Edits made through it do not update the string fields, so the getters
     * can then disagree with it.
     */
    public JSONObject getJsonRoot()
    {
        return jsonRoot;
    }

    public String getEventid()
    {
        return eventid;
    }
    /**
     * Each setter follows the same steps: store the field, then put the same value under its key
     * in the inner "iotevent" object, keeping field and tree alike. If that inner object is
     * missing, getJSONObject yields null and the put throws a NullPointerException.
     */
    public void setEventid(String eventid)
    {
        this.eventid = eventid;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_ID, eventid);
    }

    public String getEventsrcid()
    {
        return eventsrcid;
    }
    public void setEventsrcid(String eventsrcid)
    {
        this.eventsrcid = eventsrcid;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_SRC_ID, eventsrcid);
    }
    public String getEventsenderid() {
        return eventsenderid;
    }
    public void setEventsenderid(String eventsenderid) {
        this.eventsenderid = eventsenderid;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_SENDERID, eventsenderid);
    }

    public String getEventseq()
    {
        return eventseq;
    }
    /**
     * The builders store the decimal text of GetSequenceNumber here, for example "1" for the first
     * message built in the process.
     */
    public void setEventseq(String eventseq)
    {
        this.eventseq = eventseq;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_SEQ, eventseq);
    }

    public String getEventname()
    {
        return eventname;
    }
    public void setEventname(String eventname)
    {
        this.eventname = eventname;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_NAME, eventname);
    }
    public String getEventtimestamp() {
        return eventtimestamp;
    }
    /**
     * The builders pass System.currentTimeMillis() as text, so this holds milliseconds since the
     * epoch.
     */
    public void setEventtimestamp(String eventtimestamp) {
        this.eventtimestamp = eventtimestamp;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_TIMESTATMP, eventtimestamp);
    }

    public String getEventdata() {
        return eventdata;
    }
    /**
     * Replaces whatever payload the tree held with this string. The builders use "" to send an
     * empty payload.
     */
    public void setEventdata(String eventdata)
    {
        this.eventdata = eventdata;
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_EVENTDATA, eventdata);
    }
    /**
     * Used for structured payloads such as the register and firmware maps, which fastjson writes
     * out as nested objects rather than quoted text.
     */
    public void setEventdata(Object eventdata)
    {
        // Only the JSON tree is updated; the string field keeps its previous value
        JSONObject obj = jsonRoot.getJSONObject(TAG_IOT_EVENT);
        obj.put(TAG_IOT_EVENT_EVENTDATA, eventdata);
    }

    /**
     * Pre-increments, so successive calls return 1, 2, 3 and so on. The counter restarts at 1 only
     * when the incremented value equals -131071.
     */
    public static long GetSequenceNumber()
    {
        ++SEQUENCE_NUMBER;
        if(SEQUENCE_NUMBER==-131071) {
            SEQUENCE_NUMBER = 1;
        }
        return SEQUENCE_NUMBER;
    }

    /**
     * Returns null unless the text parses to an object whose "iotevent" object has all seven keys.
     * A parse failure lands in the catch, which logs and also returns null.
     */
    public static ScreenMsg GenerateScreenMessageFromServerMsg(String strContent)
    {
        ScreenMsg msg = null;
        try {
            JSONObject jsonRoot = JSON.parseObject(strContent);
            if (jsonRoot != null && jsonRoot.containsKey(TAG_IOT_EVENT)) {
                JSONObject jsonEvent = jsonRoot.getJSONObject(TAG_IOT_EVENT);
                if (jsonEvent != null) {
                    if (jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_ID)
                            && jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_SRC_ID)
                            && jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_SENDERID)
                            && jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_SEQ)
                            && jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_NAME)
                            && jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_TIMESTATMP)
                            && jsonEvent.containsKey(ScreenMsg.TAG_IOT_EVENT_EVENTDATA))
                    {
                        // The parsed tree is adopted as is, then each setter copies a key's value
                        // into its field and writes it back. getString turns a non-string value,
                        // such as a nested eventdata object, into its text, so after the last
                        // setter the tree holds that payload as a string.
                        msg = new ScreenMsg(jsonRoot);
                        msg.setEventid(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_ID));
                        msg.setEventsrcid(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_SRC_ID));
                        msg.setEventsenderid(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_SENDERID));
                        msg.setEventseq(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_SEQ));
                        msg.setEventname(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_NAME));
                        msg.setEventtimestamp(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_TIMESTATMP));
                        msg.setEventdata(jsonEvent.getString(ScreenMsg.TAG_IOT_EVENT_EVENTDATA));
                    }
                }
            }
        }catch (Exception e)
        {
            // Logs the error and the raw text to standard error. msg is still null here unless the
            // exception came after it was created, in which case the partly filled message is
            // returned.
            System.err.print("Generate Screen Message From ServerMsg Exception: \n"+e.getMessage().toString());
            System.err.print("Message Content: \n"+strContent);
        }

        return msg;
    }

    /**
     * Builds a new device-side event. The id and source id are the same value: a random UUID in
     * braces, upper-cased, 36 UUID characters plus two braces for 38 in all. The sender is the
     * serial number from the SDK's device config, which must already be set up.
     */
    public static ScreenMsg GenerateScreenMessageFromClient(String strEventName)
    {
        ScreenMsg msg = new ScreenMsg();
        UUID eid = UUID.randomUUID();
        String strEventID = "{" + eid.toString() + "}";
        strEventID = strEventID.toUpperCase();
        msg.setEventid(strEventID);
        msg.setEventsrcid(strEventID);
        msg.setEventsenderid(ScreenIoTClientSDK.getDeviceConfig().getDeviceAuthInfo().getSn());
        msg.setEventseq(String.valueOf(GetSequenceNumber()));

        msg.setEventname(strEventName);
        msg.setEventtimestamp(String.valueOf(System.currentTimeMillis()));
        // The payload is chosen by name, ignoring case. A name matching no branch keeps the "" the
        // constructor set.
        if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_CONFIG_REGISTER))
        {
            JSONObject objEventData = new JSONObject();
            // The register payload carries the whole device config under four keys.
            // GenerateServerResponse sends the same four for a get-param request.
            objEventData.put("deviceauthinfo", ScreenIoTClientSDK.getDeviceConfig().getDeviceAuthInfo());
            objEventData.put("deviceserverlink", ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink());
            objEventData.put("devicesystemparameter", ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings());
            objEventData.put("devicedisplayparameter", ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings());
            msg.setEventdata(objEventData);
        }
        else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_FIRMWARE_DOWNLOAD))
        {
            ScreenFirmware obj = ScreenIoTClientSDK.getScreenFirmware();
            // With no firmware known, the payload stays the constructor's "".
            if(obj != null)
            {
                JSONObject objEventData = new JSONObject();
                objEventData.put("type", obj.getType());
                objEventData.put("id", obj.getId());
                objEventData.put("digest", obj.getDigest());
                objEventData.put("source", obj.getSource());
                objEventData.put("version", obj.getVersion());
                msg.setEventdata(objEventData);
            }
        }
        else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_FIRMWARE_UPGRADE_SUCCESS)
                || strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_FIRMWARE_UPGRADE_FAILED))
        {
            JSONObject objEventData = new JSONObject();
            // Reports the firmware version currently in the device settings, for both the success
            // and the failure event.
            objEventData.put("version", ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getFirmwareversion());
            msg.setEventdata(objEventData);
        }
        else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_SYSTEM_HARDWARD_ERROR)
                || strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_CONFIG_GETLAYOUT)
                || strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_PROGRAM_DOWNLOAD)
                || strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_PROGRAM_DOWNLOAD_SUCCESS)
                || strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_PROGRAM_DOWNLOAD_FAILED))
        {
            // Sets "" explicitly, the same value the constructor already stored.
            msg.setEventdata("");
        }
        return msg;
    }

    /**
     * Turns the received command into its reply in place. msgSend is the same object as msgServer,
     * so the caller's message and its tree are changed and then returned.
     */
    public static ScreenMsg GenerateServerResponse(ScreenMsg msgServer)
    {
        {
            ScreenMsg msgSend = msgServer;
            UUID eid = UUID.randomUUID();
            String strEventID = "{" + eid.toString() + "}";
            strEventID = strEventID.toUpperCase();
            // the source id is the id of the command answered, so it is taken before the id changes
            msgSend.setEventsrcid(msgServer.getEventid());
            msgSend.setEventid(strEventID);
            // A fresh id, sender, sequence and timestamp are stamped for every command name before
            // the per-name branch runs.
            msgSend.setEventsenderid(ScreenIoTClientSDK.getDeviceConfig().getDeviceAuthInfo().getSn());
            msgSend.setEventseq(String.valueOf(GetSequenceNumber()));

            msgSend.setEventtimestamp(String.valueOf(System.currentTimeMillis()));
            // The stamping above does not touch the name, so this is still the name of the command
            // being answered.
            String strEventName = msgServer.getEventname();
            // Only get-param renames the event, to its success variant, and it fills the payload
            // with the four device config objects.
            if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_CONFIG_GETPARAM))
            {
                msgSend.setEventname(ScreenMsg.IOTEVENT_CONFIG_GETPARAM_SUCCESS);
                JSONObject objEventData = new JSONObject();
                objEventData.put("deviceauthinfo", ScreenIoTClientSDK.getDeviceConfig().getDeviceAuthInfo());
                objEventData.put("deviceserverlink", ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink());
                objEventData.put("devicesystemparameter", ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings());
                objEventData.put("devicedisplayparameter", ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings());
                msgSend.setEventdata(objEventData);
            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_CONFIG_SETPARAM))
            {

            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_FIRMWARE_NEWVERSION))
            {
                // New-version and publish replies clear the payload to "". For the other listed
                // names and for any unlisted name, the reply keeps the received name and payload.
                msgSend.setEventdata("");
            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_URGENT_FORCESTOPALL))
            {

            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_URGENT_FORCERESUMEALL))
            {

            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_CONFIG_RESETDEFAULT))
            {

            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_PROGRAM_PUBLISH))
            {
                msgSend.setEventdata("");
            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_PROGRAM_REMOVE))
            {

            }
            else if(strEventName.equalsIgnoreCase(ScreenMsg.IOTEVENT_CONFIG_SETLAYOUT))
            {

            }

            // Returns the argument itself, so a caller still holding msgServer now holds the
            // reply, not the original command.
            return msgSend;
        }
    }
}
