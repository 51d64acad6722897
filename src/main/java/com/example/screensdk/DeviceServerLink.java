/*
 * Holds the settings a device uses to reach its server: mode, vendor, location, product and device
 * identity, credentials, client ID, and the target server's link type, address and port. Every
 * value is stored as a plain string through a matching getter and setter. toString turns the whole
 * set into a named JSON member, using the public TAG constants as keys. Nothing in the class
 * checks values, so whatever a setter receives is what toString later writes.
 */
package com.example.screensdk;

public class DeviceServerLink{
    /**
     * Every field starts as "" rather than null, so a fresh object prints as "mode" : "" and so
     * on, and getters return null only after a setter has been passed null.
     */
    public DeviceServerLink()
    {
        mode = "";
        vendor  = "";
        country  = "";
        region  = "";
        productKey = "";
        deviceName  = "";
        devicesecret = "";
        username  = "";
        password  = "";
        clientId  = "";
        targetserverlink = "";
        targetserveraddr = "";
        targetserverport = "";
    }

    @Override
    public String toString() {
        String strJson = "";

        // The result is a named member, not a complete JSON object: it begins with the quoted
        // container key and a colon, so a caller must put it inside enclosing braces, possibly
        // next to other fragments, before it can be parsed.
        strJson += "\"" + TAG_DEVICE_SERVER_LINK + "\" : {";
        // Each value is written as a quoted string followed by a comma; a null stored through a
        // setter is concatenated by Java as the text null, giving "mode" : "null".
        strJson += "\"" + TAG_DEVICE_MODE + "\" : \""+mode+"\",";
        strJson += "\"" + TAG_DEVICE_VENDOR + "\" : \""+vendor+"\",";
        strJson += "\"" + TAG_DEVICE_COUNTRY + "\" : \""+country+"\",";
        strJson += "\"" + TAG_DEVICE_REGION + "\" : \""+region+"\",";
        strJson += "\"" + TAG_DEVICE_PRODUCTKEY + "\" : \""+productKey+"\",";
        strJson += "\"" + TAG_DEVICE_DEVICENAME + "\" : \"" + deviceName + "\",";
        strJson += "\"" + TAG_DEVICE_SECRET + "\" : \"" + devicesecret + "\",";
        strJson += "\"" + TAG_DEVICE_USERNAME + "\" : \"" + username + "\",";
        strJson += "\"" + TAG_DEVICE_PWD + "\" : \"" + password + "\",";
        strJson += "\"" + TAG_DEVICE_CLIENTID + "\" : \"" + clientId + "\",";
        strJson += "\"" + TAG_DEVICE_LINKTYPE + "\" : \"" + targetserverlink + "\",";
        strJson += "\""+TAG_DEVICE_SERVERADDR+"\" : \""+targetserveraddr+"\",";
        // The port is emitted as a string too, so 8080 becomes "8080". This last pair has no
        // trailing comma, so a field added after it must bring its own leading comma.
        strJson += "\""+TAG_DEVICE_SERVERPORT+"\" : \""+targetserverport+"\"";

        strJson += "}";

        return strJson;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Setters store the value exactly as given, with no trimming or validation, and null is
     * accepted.
     */
    public void setMode(String value) {mode = value;}

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String value) {
        vendor = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        country = value;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String value) {
        region = value;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String value) {
        productKey = value;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String value) {
        deviceName = value;
    }

    public String getDevicesecret() {
        return devicesecret;
    }

    public void setDevicesecret(String value) {
        devicesecret = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = value;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String value) {
        clientId = value;
    }

    public String getTargetserverlink() {
        return targetserverlink;
    }

    public void setTargetserverlink(String value) {
        targetserverlink = value;
    }

    public String getTargetserveraddr() {
        return targetserveraddr;
    }

    public void setTargetserveraddr(String value) {
        targetserveraddr = value;
    }

    public String getTargetserverport() {
        return targetserverport;
    }

    public void setTargetserverport(String value) {
        targetserverport = value;
    }

    private String mode;
    private String vendor;
    private String country;
    private String region;
    private String productKey;
    private String deviceName;
    private String devicesecret;
    private String username;
    private String password;
    private String clientId;
    private String targetserverlink;
    private String targetserveraddr;
    private String targetserverport;

    /**
     * Each key equals the name of the field it labels; changing a constant changes the key that
     * toString writes and that any parser of this fragment must look for.
     */
    public final static String TAG_DEVICE_SERVER_LINK = "deviceserverlink";
    public final static String TAG_DEVICE_MODE = "mode";
    public final static String TAG_DEVICE_VENDOR = "vendor";
    public final static String TAG_DEVICE_COUNTRY = "country";
    public final static String TAG_DEVICE_REGION = "region";
    public final static String TAG_DEVICE_PRODUCTKEY = "productKey";
    public final static String TAG_DEVICE_DEVICENAME = "deviceName";
    public final static String TAG_DEVICE_SECRET = "devicesecret";
    public final static String TAG_DEVICE_USERNAME = "username";
    public final static String TAG_DEVICE_PWD = "password";
    public final static String TAG_DEVICE_CLIENTID = "clientId";
    public final static String TAG_DEVICE_LINKTYPE = "targetserverlink";
    public final static String TAG_DEVICE_SERVERADDR = "targetserveraddr";
    public final static String TAG_DEVICE_SERVERPORT = "targetserverport";
}
