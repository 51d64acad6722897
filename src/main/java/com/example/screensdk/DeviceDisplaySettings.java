/*
 * Holds eight display values as strings that start empty, and lets each be changed by its key name
 * through UpdateSetting. The tag constants are the keys of the JSON section: DeviceConfig finds
 * the section by TAG_DEVICE_DISPLAY_PARAM, parses it into this class, and writes each value back
 * under its tag. toString renders the same keys as a quoted fragment for DeviceConfig.toString.
 */
package com.example.screensdk;

public class DeviceDisplaySettings {
    @Override
    public String toString() {
        // Builds a fragment headed by the section name, with no outer braces; every value, numeric
        // or not, goes inside quotes as it stands, so a brightness of 80 gives "brightness" :
        // "80".
        String strJson = "\"devicedisplayparameter\" : {";

        // The section name and the brightness key are written as literals equal to
        // TAG_DEVICE_DISPLAY_PARAM and TAG_DEVICE_BRIGHTNESS.
        String strDate = "\"brightness\" : \"" + brightness + "\",";
        strDate += "\"" + TAG_DEVICE_SLEEPBRIGHTNESS + "\" : \"" + sleepbrightness + "\",";
        strDate += "\"" + TAG_DEVICE_VOLUME + "\" : \"" + volume + "\",";
        strDate += "\"" + TAG_DEVICE_SCREENSAVERINTERVAL + "\" : \"" + screensaverinterval + "\",";
        strDate += "\"" + TAG_DEVICE_FULLSCREEN + "\" : \"" + fullscreen + "\",";
        strDate += "\"" + TAG_DEVICE_SHOW + "\" : \"" + titleshow + "\",";
        strDate += "\"" + TAG_DEVICE_PUBLICEINFOSHOW + "\" : \"" + publicinforshow + "\",";
        strDate += "\"" + TAG_DEVICE_TIMESHOW + "\" : \"" + timeshow + "\"";
        strJson += strDate +"}";

        return  strJson;
    }

    public String getBrightness() {
        return brightness;
    }

    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    public String getSleepbrightness() {
        return sleepbrightness;
    }

    public void setSleepbrightness(String sleepbrightness) {
        this.sleepbrightness = sleepbrightness;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getScreensaverinterval() {
        return screensaverinterval;
    }

    public void setScreensaverinterval(String screensaverinterval) {
        this.screensaverinterval = screensaverinterval;
    }

    public String getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(String fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getTitleshow() {
        return titleshow;
    }

    public void setTitleshow(String titleshow) {
        this.titleshow = titleshow;
    }

    public String getPublicinforshow() {
        return publicinforshow;
    }

    public void setPublicinforshow(String publicinforshow) {
        this.publicinforshow = publicinforshow;
    }

    public String getTimeshow() {
        return timeshow;
    }

    public void setTimeshow(String timeshow) {
        this.timeshow = timeshow;
    }

    /**
     * Matches the name against each tag ignoring case, so "Volume" and "VOLUME" both set volume,
     * and stores the value unchecked. A null name throws NullPointerException at the first
     * comparison.
     */
    public boolean UpdateSetting(String strSettingName, String strValue) {

        if(strSettingName.equalsIgnoreCase(TAG_DEVICE_BRIGHTNESS)) {
            this.setBrightness(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_FULLSCREEN)) {
            this.setFullscreen(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_PUBLICEINFOSHOW)) {
            this.setPublicinforshow(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_SCREENSAVERINTERVAL)) {
            this.setScreensaverinterval(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_SHOW)) {
            this.setTitleshow(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_SLEEPBRIGHTNESS)) {
            this.setSleepbrightness(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_TIMESHOW)) {
            this.setTimeshow(strValue);
        }
        else if(strSettingName.equalsIgnoreCase(TAG_DEVICE_VOLUME)) {
            this.setVolume(strValue);
        }
        else {
            // An unknown name is reported on standard error and returns false, which makes
            // DeviceConfig.UpdateSetting offer it to the system settings next.
            System.err.println("Invalid Parameter: " + strSettingName + " Value: " + strValue);
            return false;
        }

        return true;
    }

    /**
     * The fields default to empty strings, so when a parsed section lacks a key, that value stays
     * "".
     */
    private String brightness = "";
    private String sleepbrightness = "";
    private String volume = "";
    private String screensaverinterval = "";
    private String fullscreen = "";
    private String titleshow = "";
    private String publicinforshow = "";
    private String timeshow = "";

    public static final String TAG_DEVICE_DISPLAY_PARAM = "devicedisplayparameter";
    public static final String TAG_DEVICE_BRIGHTNESS = "brightness";
    public static final String TAG_DEVICE_SLEEPBRIGHTNESS = "sleepbrightness";
    public static final String TAG_DEVICE_VOLUME = "volume";
    public static final String TAG_DEVICE_SCREENSAVERINTERVAL = "screensaverinterval";
    public static final String TAG_DEVICE_FULLSCREEN = "fullscreen";
    /**
     * TAG_DEVICE_SHOW holds the key for the titleshow value.
     */
    public static final String TAG_DEVICE_SHOW = "titleshow";
    public static final String TAG_DEVICE_PUBLICEINFOSHOW = "publicinforshow";
    public static final String TAG_DEVICE_TIMESHOW = "timeshow";
}
