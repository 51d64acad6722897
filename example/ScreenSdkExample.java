/*
 * Initialises the SDK with the config file named on the command line and the four listeners, then
 * connects, relays input lines, and calls unInit when input ends. Every callback is printed first.
 * The ones that need an answer send it through the matching Notify call on the same singleton,
 * from inside the callback. init must succeed before the store directory is created and
 * connectServer is called, because both read the device config that init loads.
 */
import com.example.screensdk.ProgramMedia;
import com.example.screensdk.ScreenFirmware;
import com.example.screensdk.ScreenIoTClientSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Plays the screen application's part: hands the SDK its four listeners, which print what they
 * are given and answer the commands that await an answer, then passes each line of standard input
 * to ScreenIoTClientSDK.Test until the input ends.
 * Usage: ScreenSdkExample <device config json>
 */
public class ScreenSdkExample {

    public static void main(String[] args) throws Exception {
        // Captured as final so the anonymous listeners below can call its Notify methods to answer
        // commands.
        final ScreenIoTClientSDK sdk = ScreenIoTClientSDK.getInstance();

        ScreenIoTClientSDK.IMediaActionListener mediaListener = new ScreenIoTClientSDK.IMediaActionListener() {
            public boolean OnSetTextCommand(String zoneid, String mediaid) {
                System.out.println("OnSetTextCommand " + zoneid + " " + mediaid);
                return true;
            }

            public boolean OnMediaPlayCommand(String strMediaID, String MediaZoneID, ProgramMedia.MediaPlayCommand cmd) {
                System.out.println("OnMediaPlayCommand " + strMediaID + " " + MediaZoneID + " " + cmd);
                // Only PLAY gets a status report; STOP and any other command is acknowledged with
                // true and nothing is sent.
                if (cmd != ProgramMedia.MediaPlayCommand.MEDIA_PLAY_COMMAND_PLAY) {
                    return true;
                }
                ProgramMedia media = sdk.GetMediaObjectByID(strMediaID);
                // Playable means the SDK knows the media and its file exists at the recorded path,
                // so an unknown ID or a file not yet downloaded reports ERROR instead of START.
                boolean bPlayable = media != null && new File(media.getPath()).exists();
                return sdk.NotifyMediaPlayStatus(strMediaID, MediaZoneID, bPlayable ?
                        ProgramMedia.MediaPlayStatus.MEDIA_PLAY_STATUS_START : ProgramMedia.MediaPlayStatus.MEDIA_PLAY_STATUS_ERROR);
            }

            public boolean OnMediaDownloadStatus(String MediaId, ProgramMedia.MediaDownloadStatus downloadstatus) {
                System.out.println("OnMediaDownloadStatus " + MediaId + " " + downloadstatus);
                return true;
            }

            public boolean OnSnapShotCommand() {
                System.out.println("OnSnapShotCommand");
                // The path is built by plain concatenation, so the store path needs its trailing
                // separator for snapshot.png to sit inside the store rather than beside it.
                return sdk.NotifySnapshot(ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getLocalstorepath() + "snapshot.png");
            }

            public boolean OnScreenLayoutEvent(String to) {
                System.out.println("OnScreenLayoutEvent " + to);
                return true;
            }
        };

        ScreenIoTClientSDK.ISettingsActionListener settingsListener = new ScreenIoTClientSDK.ISettingsActionListener() {
            public boolean OnDisplaySettingsCommand(String settingname, String value) {
                System.out.println("OnDisplaySettingsCommand " + settingname + " " + value);
                // Every display setting is reported as applied by passing true; the system setting
                // callback below does the same.
                return sdk.NotifyDisplaySettingsResult(settingname, value, true);
            }

            public boolean OnSystemSettingsCommand(String settingname, String value) {
                System.out.println("OnSystemSettingsCommand " + settingname + " " + value);
                return sdk.NotifySystemSettingsResult(settingname, value, true);
            }

            public boolean OnRestoreDefaultSettings() {
                System.out.println("OnRestoreDefaultSettings");
                return sdk.NotifyRestoreSettingsResult(true);
            }
        };

        ScreenIoTClientSDK.IFirmwareListener firmwareListener = new ScreenIoTClientSDK.IFirmwareListener() {
            public boolean OnFirmwareUploadedEvent(ScreenFirmware firmware) {
                System.out.println("OnFirmwareUploadedEvent " + firmware.getId() + " " + firmware.getVersion());
                // Answering the upload by requesting the download; its progress comes back through
                // OnFirmwareDownloadStatus.
                return sdk.NotifyFirmwareDownload();
            }

            public boolean OnFirmwareDownloadStatus(ScreenFirmware firmware, ScreenFirmware.FirmwareDownloadStatus downloadstatus) {
                System.out.println("OnFirmwareDownloadStatus " + firmware.getId() + " " + downloadstatus + " " + firmware.getPath());
                // Only a finished download is reported as a successful upgrade; other statuses are
                // printed and acknowledged.
                if (downloadstatus == ScreenFirmware.FirmwareDownloadStatus.FW_DOWNLOAD_STATUS_FINISHED) {
                    return sdk.NotifyFirmwareUpgradingStatus(firmware, true);
                }
                return true;
            }
        };

        ScreenIoTClientSDK.IUrgentEventListener urgentListener = new ScreenIoTClientSDK.IUrgentEventListener() {
            public boolean OnForceAllStop() {
                System.out.println("OnForceAllStop");
                return sdk.NotifyForceStopResult(true);
            }

            public boolean OnForceAllResume() {
                System.out.println("OnForceAllResume");
                return sdk.NotifyForceResumeResult(true);
            }
        };

        // args[0] must be present or this line throws ArrayIndexOutOfBoundsException before init
        // runs.
        boolean bInit = sdk.init(args[0], false, mediaListener, settingsListener, firmwareListener, urgentListener);
        System.out.println("init " + bInit);
        if (!bInit) {
            System.exit(1);
        }
        // Created only after init, because the store path comes from the loaded config; mkdirs
        // leaves an existing directory as it is.
        new File(ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getLocalstorepath()).mkdirs();
        System.out.println("connectServer " + sdk.connectServer());

        // device-side events to simulate, one name a line, e.g. iotevent.system.hardwarderror
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String strLine;
        while ((strLine = reader.readLine()) != null) {
            // Blank lines are skipped and the rest trimmed, so spaces around an event name do not
            // reach Test.
            if (strLine.trim().length() > 0) {
                sdk.Test(strLine.trim());
            }
        }
        // Reached at end of input, e.g. Ctrl-D or a closed pipe; System.exit then ends the JVM
        // regardless of any threads still alive.
        System.out.println("unInit " + sdk.unInit());
        System.exit(0);
    }
}
