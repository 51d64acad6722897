/*
 * Holds a device's identity record as five strings that start empty, and renders them as a quoted
 * key-value fragment that DeviceConfig.toString joins with the other sections. The tag constants
 * name the JSON keys: DeviceConfig.Flush writes each field under them, and Initialze finds the
 * section by TAG_DEVICE_AUTH_INFO, ignoring case.
 */
package com.example.screensdk;

public class DeviceAuthInfo {
    @Override
    public String toString() {
        // Produces a fragment rather than a standalone document: the section name and its opening
        // brace come first, with no outer braces. The literal "model" key equals TAG_DEVICE_MODEL,
        // and each value is placed between quotes as it stands.
        String strJson = "\"deviceauthinfo\" : {";
        String strDate = "\"model\" : \"" + model + "\",";
        strDate += "\"" + TAG_DEVICE_SN + "\" : \"" + sn + "\",";
        strDate += "\"" + TAG_DEVICE_MAC + "\" : \"" + mac + "\",";
        strDate += "\"" + TAG_DEVICE_FAC + "\" : \"" + manufactory + "\",";
        strDate += "\"" + TAG_DEVICE_DATE + "\" : \"" + manudate + "\"";
        strJson += strDate;
        strJson += "}";
        return strJson;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String strModel) {
        this.model = strModel;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String strSN) {
        this.sn = strSN;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String strMac) {
        this.mac = strMac;
    }

    public String getManufactory() {
        return manufactory;
    }

    public void setManufactory(String strFactory) {
        this.manufactory = strFactory;
    }

    public String getManudate() {
        return manudate;
    }

    public void setManudate(String strManuDate) {
        this.manudate = strManuDate;
    }

    private String model = "";
    private String sn = "";
    private String mac = "";
    private String manufactory = "";
    private String manudate = "";

    public static final String TAG_DEVICE_AUTH_INFO = "deviceauthinfo";
    public static final String TAG_DEVICE_MODEL = "model";
    public static final String TAG_DEVICE_SN = "sn";
    public static final String TAG_DEVICE_MAC = "mac";
    public static final String TAG_DEVICE_FAC = "manufactory";
    public static final String TAG_DEVICE_DATE = "manudate";
}
