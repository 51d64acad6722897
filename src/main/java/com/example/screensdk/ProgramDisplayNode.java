/*
 * Holds the identifiers of a program, a topic and a media item with a start and end time, and
 * turns them into commands sent to the SDK's listeners. StartPlay and StopPlay look up the program
 * and topic through the program manager, then send a play or stop command when device resources
 * know the media. SwitchNode resolves the new node's topic and applies its display settings,
 * title, notice and audio. A topic without settings makes the backup from the device config be
 * pushed back. Applying settings records a backup first and sends only fields that are non-empty
 * and differ from the device's current values.
 */
package com.example.screensdk;

class ProgramDisplayNode {

    /**
     * Values are stored as given; nothing checks that the start time precedes the end time or that
     * the ids are non-empty.
     */
    public ProgramDisplayNode(String strPID, String strTID, String strMID, long nStartTime, long nEndTime) {
        programid = strPID;
        topicid = strTID;
        mediaid = strMID;
        starttime = nStartTime;
        endtime = nEndTime;
    }

    public String getProgramid() {
        return programid;
    }

    public String getTopicid() {
        return topicid;
    }

    public String getMediaid() {
        return mediaid;
    }

    public long getStarttime() {
        return starttime;
    }

    public long getEndtime() {
        return endtime;
    }

    /**
     * Returns false only when the program or its topic cannot be found. If device resources have
     * no media for mediaid, nothing is sent but true is still returned, so true means the program
     * and topic resolved, not that playback began.
     */
    public boolean StartPlay() {
        Program prog = ScreenIoTClientSDK.getProgramManager().GetProgram(programid);
        if (prog == null)
            return false;

        ProgramTopic topic = prog.getTopic(topicid);
        if (topic == null)
            return false;

        ProgramMedia media = ScreenIoTClientSDK.getDeviceResource().GetProgramMedia(mediaid);
        if (media != null) {
            ScreenIoTClientSDK.getMediaActionListener().OnMediaPlayCommand(mediaid, "media", ProgramMedia.MediaPlayCommand.MEDIA_PLAY_COMMAND_PLAY);
        }

        return true;
    }

    /**
     * Same lookups and return meaning as StartPlay, but sends the stop command for the media.
     */
    public boolean StopPlay() {
        Program prog = ScreenIoTClientSDK.getProgramManager().GetProgram(programid);
        if (prog == null)
            return false;

        ProgramTopic topic = prog.getTopic(topicid);
        if (topic == null)
            return false;

        ProgramMedia media = ScreenIoTClientSDK.getDeviceResource().GetProgramMedia(mediaid);
        if (media != null) {
            ScreenIoTClientSDK.getMediaActionListener().OnMediaPlayCommand(mediaid, "media", ProgramMedia.MediaPlayCommand.MEDIA_PLAY_COMMAND_STOP);
        }

        return true;
    }

    private String programid = "";
    private String topicid = "";
    private String mediaid = "";
    private long starttime = 0;
    private long endtime = 0;

    /**
     * Only newNode's program and topic are looked up; false if either is missing, otherwise the
     * topic is applied and true returned. No media play command is sent here, so media playback is
     * left to StartPlay and StopPlay.
     */
    public static boolean SwitchNode(ProgramDisplayNode orignNode, ProgramDisplayNode newNode) {

        Program prog = ScreenIoTClientSDK.getProgramManager().GetProgram(newNode.getProgramid());
        if (prog == null)
            return false;

        ProgramTopic topic = prog.getTopic(newNode.getTopicid());
        if (topic == null)
            return false;

        //应用节点属性
        ApplyProgramTopic(topic);
        return true;
    }

    /**
     * Settings are handled first, then title and notice text, then audio. The title, notice and
     * audio values must be non-null, since equalsIgnoreCase is called on each of them; an empty
     * string skips that command.
     */
    private static void ApplyProgramTopic(ProgramTopic nodetopic) {
        if (nodetopic == null) {
            return;
        }

        if (nodetopic.getTopicsettings() != null) {
            ApplyProgramDisplaySettings(nodetopic.getTopicsettings());
        } else {
            // With no topic settings, the backup values are sent, so settings applied for an
            // earlier topic are replaced rather than left in place.
            RestoreDisplaySettings(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettingsBackup());
        }

        if (!nodetopic.getTitle().equalsIgnoreCase("")) {
            ScreenIoTClientSDK.getMediaActionListener().OnSetTextCommand(nodetopic.getTitle(), "title");
        }

        if (!nodetopic.getNotice().equalsIgnoreCase("")) {
            ScreenIoTClientSDK.getMediaActionListener().OnSetTextCommand(nodetopic.getNotice(), "notice");
        }

        if (!nodetopic.getAudio().equalsIgnoreCase("")) {
            ScreenIoTClientSDK.getMediaActionListener().OnMediaPlayCommand(nodetopic.getAudio(), "audio", ProgramMedia.MediaPlayCommand.MEDIA_PLAY_COMMAND_PLAY);
        }
    }

    /**
     * Each of the eight fields is sent only when it is non-empty and differs, ignoring case, from
     * the device's current value. For example, a topic brightness "60" with current "80" sends
     * ("brightness", "60"), while "80" against "80" or "" sends nothing.
     */
    private static void ApplyProgramDisplaySettings(DeviceDisplaySettings curProgramsettings) {

        if (curProgramsettings == null) {
            return;
        }

        // Called before any command goes out, so whatever it records reflects the settings in
        // effect before this topic is applied.
        ScreenIoTClientSDK.getDeviceConfig().BackupDisplaySetting();

        if (!curProgramsettings.getBrightness().equalsIgnoreCase("") && !curProgramsettings.getBrightness().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getBrightness())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("brightness", curProgramsettings.getBrightness());
        }
        if (!curProgramsettings.getSleepbrightness().equalsIgnoreCase("") && !curProgramsettings.getSleepbrightness().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getSleepbrightness())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("sleepbrightness", curProgramsettings.getSleepbrightness());
        }
        if (!curProgramsettings.getVolume().equalsIgnoreCase("") && !curProgramsettings.getVolume().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getVolume())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("volume", curProgramsettings.getVolume());
        }
        if (!curProgramsettings.getScreensaverinterval().equalsIgnoreCase("") && !curProgramsettings.getScreensaverinterval().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getScreensaverinterval())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("screensaverinterval", curProgramsettings.getScreensaverinterval());
        }
        if (!curProgramsettings.getFullscreen().equalsIgnoreCase("") && !curProgramsettings.getFullscreen().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getFullscreen())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("fullscreen", curProgramsettings.getFullscreen());
        }
        if (!curProgramsettings.getTitleshow().equalsIgnoreCase("") && !curProgramsettings.getTitleshow().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getTitleshow())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("titleshow", curProgramsettings.getTitleshow());
        }
        if (!curProgramsettings.getPublicinforshow().equalsIgnoreCase("") && !curProgramsettings.getPublicinforshow().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getPublicinforshow())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("publicinforshow", curProgramsettings.getPublicinforshow());
        }
        if (!curProgramsettings.getTimeshow().equalsIgnoreCase("") && !curProgramsettings.getTimeshow().equalsIgnoreCase(ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getTimeshow())) {
            ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("timeshow", curProgramsettings.getTimeshow());
        }
    }

    /**
     * Unlike ApplyProgramDisplaySettings, all eight keys are sent unconditionally, including empty
     * values and values equal to the current ones. A null backup sends nothing.
     */
    public static void RestoreDisplaySettings(DeviceDisplaySettings settingBackup) {
        if (settingBackup == null) {
            return;
        }

        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("brightness", settingBackup.getBrightness());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("sleepbrightness", settingBackup.getSleepbrightness());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("volume", settingBackup.getVolume());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("screensaverinterval", settingBackup.getScreensaverinterval());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("fullscreen", settingBackup.getFullscreen());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("titleshow", settingBackup.getTitleshow());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("publicinforshow", settingBackup.getPublicinforshow());
        ScreenIoTClientSDK.getSettingsActionListener().OnDisplaySettingsCommand("timeshow", settingBackup.getTimeshow());
    }
}
