/*
 * Loads a device's JSON configuration file into four section objects, keeps them in memory to be
 * read and changed, and writes them back. Initialze must succeed first: it records the file path
 * and sets the init flag that toString and Flush check. UpdateSetting changes a display or system
 * value in memory only. Changes reach the disk through Flush, which UnInitialze calls before it
 * drops the sections and the path, so a later Initialze can load again. Each section is matched
 * through its class's tag constant.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class DeviceConfig {

    public DeviceAuthInfo getDeviceAuthInfo(){return this.deviceAuthInfo;}
    public DeviceServerLink getDeviceServerLink(){return this.deviceServerLink;}
    public DeviceSystemSettings getDeviceSysSettings(){return this.deviceSysSettings;}
    public DeviceDisplaySettings getDeviceDisplaySettings(){return this.deviceDisplaySettings;}
    public DeviceDisplaySettings getDeviceDisplaySettingsDefault(){return this.deviceDisplaySettingsDefault;}
    public DeviceDisplaySettings getDeviceDisplaySettingsBackup(){return this.deviceDisplaySettingsBackup;}
    /**
     * The backup refers to the same object as the current display settings, not a copy, so later
     * changes through UpdateSetting show through both getters.
     */
    public void BackupDisplaySetting() {this.deviceDisplaySettingsBackup = this.deviceDisplaySettings;}

    /**
     * Returns an empty string until Initialze has succeeded. Otherwise it joins the four section
     * fragments with commas and adds no outer braces; a section missing from the file shows as null.
     */
    @Override
    public String toString() {
        String strJson = "";
        if(m_bInit == true) {
            strJson = this.deviceAuthInfo + ","
                    + this.deviceServerLink + ","
                    + this.deviceSysSettings + ","
                    + this.deviceDisplaySettings;
        }
        return strJson;
    }

    public boolean GetInitStatus() {
        return m_bInit;
    }

    /**
     * Returns true at once when already initialized, without reading strConfigFile, so loading
     * another file needs UnInitialze first.
     */
    public boolean Initialze(String strConfigFile) {
        if(true == m_bInit) {
            return true;
        }

        boolean bRst = false;
        // the reader, and with it the file, is closed on every path
        try (JSONReader reader = new JSONReader(new FileReader(strConfigFile))) {
            // The file must hold one top-level object; each member is read as a key and a value,
            // and the value is turned back into text and parsed into the section class its key
            // names, ignoring case.
            reader.startObject();
            while (reader.hasNext()) {
                String key = reader.readString();
                String objval = reader.readObject().toString();

                // Keys matching no section are read and skipped. A key that appears twice replaces
                // the earlier section, because the later parse is assigned over it.
                if (key.equalsIgnoreCase(DeviceAuthInfo.TAG_DEVICE_AUTH_INFO)) {
                    this.deviceAuthInfo = JSON.parseObject(objval, DeviceAuthInfo.class);
                }
                else if (key.equalsIgnoreCase(DeviceServerLink.TAG_DEVICE_SERVER_LINK)) {
                    this.deviceServerLink = JSON.parseObject(objval, DeviceServerLink.class);
                }
                else if (key.equalsIgnoreCase(DeviceSystemSettings.TAG_DEVICE_SYSTEM_SETTINGS)){
                    this.deviceSysSettings = JSON.parseObject(objval, DeviceSystemSettings.class);
                }
                else if (key.equalsIgnoreCase(DeviceDisplaySettings.TAG_DEVICE_DISPLAY_PARAM)) {
                    this.deviceDisplaySettings = JSON.parseObject(objval,DeviceDisplaySettings.class);
                }
            }
            reader.endObject();
            bRst = true;
        } catch (Exception e) {
            // Any failure, a missing file or malformed JSON included, is printed and makes the
            // method return false with the init flag unset; sections parsed before the failure
            // stay assigned.
            System.out.print(e.toString());
        }

        if(bRst == false) {
            return false;
        }

        // The path is kept only after a full read, so Flush writes back to the file that was
        // loaded.
        m_strConfigFile = strConfigFile;
        m_bInit = true;
        return m_bInit;
    }

    /**
     * Does nothing and returns true before initialization. Rewrites the whole file, and sections
     * that are null are left out. The top-level keys here must match the ones Initialze
     * recognizes. A failure in createNewFile or while writing is printed and returns false, and the
     * file is closed on every path.
     */
    public boolean Flush() {
        if(false == m_bInit) {
            return true;
        }

        FileOutputStream output = null;
        try {
            // A missing file is created first; if creation fails the method returns false before
            // any stream is opened.
            File file = new File(m_strConfigFile);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            BufferedOutputStream buf = null;
            output = new FileOutputStream(file);
            buf = new BufferedOutputStream(output);
            if (buf != null) {
                // The file is rebuilt from the in-memory sections alone, so members that Initialze
                // skipped as unknown are not written back.
                JSONObject jsonConfig = new JSONObject();
                if (this.deviceAuthInfo != null) {
                    JSONObject jsonAuth = new JSONObject();
                    // The auth keys come from DeviceAuthInfo's tag constants, the same names
                    // Initialze's parse maps back onto its properties.
                    jsonAuth.put(DeviceAuthInfo.TAG_DEVICE_MODEL, this.deviceAuthInfo.getModel());
                    jsonAuth.put(DeviceAuthInfo.TAG_DEVICE_SN, this.deviceAuthInfo.getSn());
                    jsonAuth.put(DeviceAuthInfo.TAG_DEVICE_MAC, this.deviceAuthInfo.getMac());
                    jsonAuth.put(DeviceAuthInfo.TAG_DEVICE_FAC, this.deviceAuthInfo.getManufactory());
                    jsonAuth.put(DeviceAuthInfo.TAG_DEVICE_DATE, this.deviceAuthInfo.getManudate());
                    jsonConfig.put(DeviceAuthInfo.TAG_DEVICE_AUTH_INFO, jsonAuth);
                }
                if (this.deviceServerLink != null) {
                    JSONObject jsonSvrLink = new JSONObject();
                    // These keys are literals rather than constants; because Initialze parses this
                    // section straight into DeviceServerLink, each must stay the name of one of
                    // its properties to survive a reload.
                    jsonSvrLink.put("mode", this.deviceServerLink.getMode());
                    jsonSvrLink.put("vendor", this.deviceServerLink.getVendor());
                    jsonSvrLink.put("country", this.deviceServerLink.getCountry());
                    jsonSvrLink.put("region", this.deviceServerLink.getRegion());
                    jsonSvrLink.put("productKey", this.deviceServerLink.getProductKey());
                    jsonSvrLink.put("deviceName", this.deviceServerLink.getDeviceName());
                    jsonSvrLink.put("devicesecret", this.deviceServerLink.getDevicesecret());
                    jsonSvrLink.put("username", this.deviceServerLink.getUsername());
                    jsonSvrLink.put("password", this.deviceServerLink.getPassword());
                    jsonSvrLink.put("clientId", this.deviceServerLink.getClientId());
                    jsonSvrLink.put("targetserverlink", this.deviceServerLink.getTargetserverlink());
                    jsonSvrLink.put("targetserveraddr", this.deviceServerLink.getTargetserveraddr());
                    jsonSvrLink.put("targetserverport", this.deviceServerLink.getTargetserverport());
                    jsonConfig.put(DeviceServerLink.TAG_DEVICE_SERVER_LINK, jsonSvrLink);
                }

                if (this.deviceSysSettings != null) {
                    JSONObject jsonSysSettings = new JSONObject();
                    // Same rule as the server link section: each literal key here must name a
                    // DeviceSystemSettings property for Initialze to read it back.
                    jsonSysSettings.put("language", this.deviceSysSettings.getLanguage());
                    jsonSysSettings.put("timezone", this.deviceSysSettings.getTimezone());
                    jsonSysSettings.put("timeformat", this.deviceSysSettings.getTimeformat());
                    jsonSysSettings.put("firmwareversion", this.deviceSysSettings.getFirmwareversion());
                    jsonSysSettings.put("dhcp", this.deviceSysSettings.getDhcp());
                    jsonSysSettings.put("ip", this.deviceSysSettings.getIp());
                    jsonSysSettings.put("port", this.deviceSysSettings.getPort());
                    jsonSysSettings.put("submask", this.deviceSysSettings.getSubmask());
                    jsonSysSettings.put("defaultgateway", this.deviceSysSettings.getDefaultgateway());
                    jsonSysSettings.put("defaultdns", this.deviceSysSettings.getDefaultdns());
                    jsonSysSettings.put("localstorepath", this.deviceSysSettings.getLocalstorepath());
                    jsonSysSettings.put("datamaximum", this.deviceSysSettings.getDatamaximum());
                    jsonSysSettings.put("datalimitation", this.deviceSysSettings.getDatalimitation());
                    jsonSysSettings.put("datausage", this.deviceSysSettings.getDatausage());
                    jsonConfig.put(DeviceSystemSettings.TAG_DEVICE_SYSTEM_SETTINGS, jsonSysSettings);
                }

                if (this.deviceDisplaySettings != null) {
                    JSONObject jsonDisplaySettings = new JSONObject();
                    // Keys use DeviceDisplaySettings' tag constants, the same names its
                    // UpdateSetting accepts.
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_BRIGHTNESS, this.deviceDisplaySettings.getBrightness());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_SLEEPBRIGHTNESS, this.deviceDisplaySettings.getSleepbrightness());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_VOLUME, this.deviceDisplaySettings.getVolume());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_SCREENSAVERINTERVAL, this.deviceDisplaySettings.getScreensaverinterval());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_FULLSCREEN, this.deviceDisplaySettings.getFullscreen());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_SHOW, this.deviceDisplaySettings.getTitleshow());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_PUBLICEINFOSHOW, this.deviceDisplaySettings.getPublicinforshow());
                    jsonDisplaySettings.put(DeviceDisplaySettings.TAG_DEVICE_TIMESHOW, this.deviceDisplaySettings.getTimeshow());
                    jsonConfig.put(DeviceDisplaySettings.TAG_DEVICE_DISPLAY_PARAM, jsonDisplaySettings);
                }

                // getBytes is called without a charset, so the text is encoded with the platform
                // default.
                buf.write(jsonConfig.toJSONString().getBytes());
                buf.flush();
                buf.close();
            }
            if (output != null) {
                output.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Flush is called before the init check and its result is ignored; before initialization it
     * does nothing, so the early return covers that case.
     */
    public boolean UnInitialze() {
        Flush();
        if(!m_bInit) {
            return true;
        }

        // Only the four loaded sections are cleared; the default and backup display settings keep
        // their references.
        deviceAuthInfo = null;
        deviceServerLink = null;
        deviceSysSettings = null;
        deviceDisplaySettings = null;
        m_bInit = false;
        m_strConfigFile = "";
        return true;
    }

    /**
     * Display settings are tried first and system settings only when that returns false, so a name
     * both accept changes only the display value; for example "volume" stops at
     * DeviceDisplaySettings. Nothing is written to disk here; the change lasts once Flush or
     * UnInitialze runs. False means no loaded section took the name.
     */
    public boolean UpdateSetting(String strSettingName, String strValue) {
        boolean bRst = false;
        if (deviceDisplaySettings != null) {
            bRst = deviceDisplaySettings.UpdateSetting(strSettingName, strValue);
        }

        if (!bRst && deviceSysSettings != null) {
            bRst = deviceSysSettings.UpdateSetting(strSettingName, strValue);
        }
        return bRst;
    }


    /**
     * Set only by a successful Initialze and cleared by UnInitialze; toString, Flush and
     * UnInitialze act only while it is true.
     */
    private boolean m_bInit = false;
    /**
     * Path of the file Initialze read, and the one Flush rewrites.
     */
    private String m_strConfigFile = "";
    private DeviceAuthInfo deviceAuthInfo = null;
    private DeviceServerLink deviceServerLink = null;
    private DeviceSystemSettings deviceSysSettings = null;
    private DeviceDisplaySettings deviceDisplaySettings = null;
    private DeviceDisplaySettings deviceDisplaySettingsDefault = null;
    private DeviceDisplaySettings deviceDisplaySettingsBackup = null;
}
