/*
 * Holds a device's language, time, firmware, network and storage settings as strings and renders
 * them as a named JSON member through toString. UpdateSetting sets one field from a name and
 * value, matching the name against the same TAG constants that toString writes as keys, so a pair
 * read from that JSON can be applied back. DownloadManger reads the local store path held here as
 * the directory where it saves each downloaded file.
 */
package com.example.screensdk;

public class DeviceSystemSettings {
    /**
     * All fields start as "", so toString on a new object gives pairs such as "language" : "" and
     * no getter returns null until a setter is given null.
     */
    public DeviceSystemSettings() {
        language = "";
        timezone = "";
        timeformat = "";
        firmwareversion = "";
        dhcp = "";
        ip = "";
        port = "";
        submask = "";
        defaultgateway = "";
        defaultdns = "";
        localstorepath = "";
        datamaximum = "";
        datalimitation = "";
        datausage = "";
    }

    @Override
    public String toString() {
        String strJson = "";

        // Like the server link fragment, this output has no outer braces; the caller must wrap it
        // before it forms a parseable JSON object.
        strJson += "\"" + TAG_DEVICE_SYSTEM_SETTINGS + "\" : {";
        strJson += "\"" + TAG_DEVICE_LANGUAGE + "\" : \""+language+"\",";
        strJson += "\"" + TAG_DEVICE_TIME_ZONE + "\" : \""+timezone+"\",";
        strJson += "\"" + TAG_DEVICE_TIME_FORMAT + "\" : \""+timeformat+"\",";
        strJson += "\"" + TAG_DEVICE_FIRMWARE_VERSION + "\" : \""+firmwareversion+"\",";

        // dhcp and the other network values are written as quoted strings, not booleans or
        // numbers, so "dhcp" : "true" rather than true.
        strJson += "\"" + TAG_DEVICE_NET_DHCP + "\" : \""+dhcp+"\",";
        strJson += "\"" + TAG_DEVICE_NET_IP + "\" : \""+ip+"\",";
        strJson += "\"" + TAG_DEVICE_NET_PORT + "\" : \""+port+"\",";
        strJson += "\"" + TAG_DEVICE_NET_SUBMASK + "\" : \""+submask+"\",";
        strJson += "\"" + TAG_DEVICE_NET_DEFAULTGW + "\" : \""+defaultgateway+"\",";
        strJson += "\"" + TAG_DEVICE_NET_DEFAULTDNS + "\" : \""+defaultdns+"\",";
        strJson += "\"" + TAG_DEVICE_LOCAL_STORE_PATH + "\" : \""+localstorepath+"\",";
        strJson += "\"" + TAG_DEVICE_DATA_MAX + "\" : \""+datamaximum+"\",";
        strJson += "\"" + TAG_DEVICE_DATA_LIMITATION + "\" : \""+datalimitation+"\",";
        // The final pair has no trailing comma; a new field written after it must add a comma to
        // this line.
        strJson += "\"" + TAG_DEVICE_DATA_USAGE + "\" : \""+datausage+"\"";

        strJson += "}";

        return strJson;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        language = value;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String value) {
        timezone = value;
    }

    public String getTimeformat() {
        return timeformat;
    }

    public void setTimeformat(String value) {
        timeformat = value;
    }

    public String getFirmwareversion() {
        return firmwareversion;
    }

    public void setFirmwareversion(String value) {
        firmwareversion = value;
    }

    public String getDhcp() {
        return dhcp;
    }

    public void setDhcp(String value) {
        dhcp = value;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String value) {
        ip = value;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String value) {
        port = value;
    }

    public String getSubmask() {
        return submask;
    }

    public void setSubmask(String value) {
        submask = value;
    }

    public String getDefaultgateway() {
        return defaultgateway;
    }

    public void setDefaultgateway(String value) {
        defaultgateway = value;
    }

    public String getDefaultdns() {
        return defaultdns;
    }

    public void setDefaultdns(String value) {
        defaultdns = value;
    }

    public String getLocalstorepath() {
        return localstorepath;
    }

    /**
     * The value is used as the parent directory in new File(path, name) when a download is saved,
     * so the directory it names is where media and firmware files end up.
     */
    public void setLocalstorepath(String value) {
        localstorepath = value;
    }

    public String getDatamaximum() {
        return datamaximum;
    }

    public void setDatamaximum(String value) {
        datamaximum = value;
    }

    public String getDatalimitation() {
        return datalimitation;
    }

    public void setDatalimitation(String value) {
        datalimitation = value;
    }

    public String getDatausage() {
        return datausage;
    }

    public void setDatausage(String value) {
        datausage = value;
    }

    /**
     * Compares the name against each key in turn, ignoring case, and calls the setter of the first
     * match, then returns true. For example, UpdateSetting("TimeZone", "UTC+8") matches
     * "timezone", calls setTimezone("UTC+8") and returns true.
     */
    public boolean UpdateSetting(String strSettingName, String strValue) {
        // A null name throws NullPointerException at this first comparison. The value is never
        // checked, so null or empty text is stored as given.
        if (strSettingName.equalsIgnoreCase(TAG_DEVICE_LANGUAGE))
        {
            setLanguage(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_TIME_ZONE))
        {
            setTimezone(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_TIME_FORMAT))
        {
            setTimeformat(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_FIRMWARE_VERSION))
        {
          setFirmwareversion(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_NET_DHCP))
        {
            setDhcp(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_NET_IP))
        {
            setIp(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_NET_PORT))
        {
            setPort(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_NET_SUBMASK))
        {
            setSubmask(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_NET_DEFAULTGW))
        {
            setDefaultgateway(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_NET_DEFAULTDNS))
        {
            setDefaultdns(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_LOCAL_STORE_PATH))
        {
            setLocalstorepath(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_DATA_MAX))
        {
            setDatamaximum(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_DATA_LIMITATION))
        {
            setDatalimitation(strValue);
        }
        else if (strSettingName.equalsIgnoreCase(TAG_DEVICE_DATA_USAGE))
        {
            setDatausage(strValue);
        }
        else
        {
            // An unknown name, including the container key "devicesystemparameter", leaves every
            // field unchanged. It prints a message with print, so no line break follows, and
            // returns false.
            System.out.print("Invalid Parameter: "+strSettingName+" Value: "+strValue);
            return false;
        }
        return true;
    }

    private String language;                 //DeviceLanguage
    private String timezone;
    private String timeformat;
    private String firmwareversion;

    /**
     * Network values are plain strings with no format check, so an address or mask is kept exactly
     * as the caller supplied it.
     */
    private String dhcp;
    private String ip;
    private String port;
    private String submask;
    private String defaultgateway;
    private String defaultdns;

    /**
     * The data limits and usage are also strings; nothing here parses them as numbers or attaches
     * a unit.
     */
    private String localstorepath;
    private String datamaximum;
    private String datalimitation;
    private String datausage;

    public final static String TAG_DEVICE_SYSTEM_SETTINGS = "devicesystemparameter";
    public final static String TAG_DEVICE_LANGUAGE = "language";
    public final static String TAG_DEVICE_TIME_ZONE = "timezone";
    public final static String TAG_DEVICE_TIME_FORMAT = "timeformat";
    public final static String TAG_DEVICE_FIRMWARE_VERSION = "firmwareversion";

    public final static String TAG_DEVICE_NET_DHCP = "dhcp";
    public final static String TAG_DEVICE_NET_IP = "ip";
    public final static String TAG_DEVICE_NET_PORT = "port";
    public final static String TAG_DEVICE_NET_SUBMASK = "submask";
    public final static String TAG_DEVICE_NET_DEFAULTGW = "defaultgateway";
    public final static String TAG_DEVICE_NET_DEFAULTDNS = "defaultdns";

    public final static String TAG_DEVICE_LOCAL_STORE_PATH = "localstorepath";
    public final static String TAG_DEVICE_DATA_MAX = "datamaximum";
    public final static String TAG_DEVICE_DATA_LIMITATION = "datalimitation";
    public final static String TAG_DEVICE_DATA_USAGE = "datausage";
}
