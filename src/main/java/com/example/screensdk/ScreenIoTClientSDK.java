package com.example.screensdk;

public class ScreenIoTClientSDK {

	private ScreenIoTClientSDK() {
	}

	/*
	 * media play and control listener, should implement on the screen's 
	 * application side, invoked by sdk to enable user's application to have 
	 * a chance to play all kind of media
	 */
	public interface IMediaActionListener {
		/*
		 * set text to certain play zone area
		 */
		public boolean OnSetTextCommand(String zoneid, String mediaid); 
		/*
		 * play or stop  certain media in certain play zone
		 */
		public boolean OnMediaPlayCommand(String strMediaID, String MediaZoneID,
				ProgramMedia.MediaPlayCommand cmd);
		
		/*
		 * any media download change, will invoke this function, user can use
		 * to notify display system to change its download progress dialog
		 */
		public boolean OnMediaDownloadStatus(String MediaId, ProgramMedia.MediaDownloadStatus  downloadstatus);
		
		/// <summary>
		/// notify to get the snapshot
		/// </summary>    
		public boolean OnSnapShotCommand();        
		
		/// <summary>
		/// notoify to get the screen layout
		/// </summary>
	    public boolean OnScreenLayoutEvent(String to);
	}

	/*
	 * display settings listener, passed in by the application on init
	 */
	public interface ISettingsActionListener {
		/*
		 * update new display settings to do
		 */
		public boolean OnDisplaySettingsCommand(String settingname, String value);

		/*
		 * update system settings 
		 */
		public boolean OnSystemSettingsCommand(String settingname, String value);

		/*
		 * restore all system settings to factory default settings 
		 */
		public boolean OnRestoreDefaultSettings();
	}

	/*
	 * display firmware change listener, passed in by the application on init
	 */
	public interface IFirmwareListener {
		/*
		 * new firmware event has been updated on the device
		 */
		public boolean OnFirmwareUploadedEvent(ScreenFirmware firmware);

		/*
		 * firmware download status change
		 */
		public boolean OnFirmwareDownloadStatus(ScreenFirmware firmware,
				ScreenFirmware.FirmwareDownloadStatus downloadstatus);
	}

	/*
	 * display urgent event listener, passed in by the application on init
	 */
	public interface IUrgentEventListener {

		/*
		 * force all current program to stop 
		 */
		public boolean OnForceAllStop();

		/*
		 * force all current program to resume 
		 */
		public boolean OnForceAllResume();
	}

	/**
	 * Holder idiom: the JVM creates every component when the holder is first loaded,
	 * thread-safely, on the first call to any getter. The listener fields are not final; init and
	 * unInit replace them.
	 */
	private static class ScreenIoTClientSDKHolder {
		private static final ScreenIoTClientSDK singleton = new ScreenIoTClientSDK();
		private static final DeviceConfig devicConfig = new DeviceConfig();
		private static final MqttWrapper mqttWrapper = new MqttWrapper();
		private static final DownloadManger downloadMgr = new DownloadManger();
		private static final DeviceResource deviceResource = new DeviceResource();
		private static final ProgramManager programMgr = new ProgramManager();
		private static final ProgramDisplay programDisplay = new ProgramDisplay();
		private static final ScreenFirmware screenFirmware = new ScreenFirmware();
		private static IMediaActionListener mediaActionListener = null;
		private static ISettingsActionListener settingActionListener = null;
		private static IFirmwareListener firmListener = null;
		private static IUrgentEventListener urgentEventListener = null;	
	}
	
	/// <summary>
	/// get the static singleton instance on the screensdk
	/// </summary>
    public static ScreenIoTClientSDK getInstance()
    {
        return ScreenIoTClientSDKHolder.singleton;
    }

    /// <summary>
    /// return the screen config helper in this sdk
    /// </summary>
    public static DeviceConfig getDeviceConfig()
    {
        return ScreenIoTClientSDKHolder.devicConfig;
    }

    /// <summary>
    /// return the sdk focused download helper   
    /// </summary>
    public static DownloadManger getDownloadManager()
    {
        return ScreenIoTClientSDKHolder.downloadMgr;
    }

    /// <summary>
    /// return the sdk focused resource object
    /// </summary>
    public static DeviceResource getDeviceResource()
    {
        return ScreenIoTClientSDKHolder.deviceResource;
    }

    /// <summary>
    /// return the screen focused program manager,    
    /// </summary>
    public static ProgramManager getProgramManager()
    {
        return ScreenIoTClientSDKHolder.programMgr;
    }

    /// <summary>
    /// return the screen side page player and ui updater
    /// </summary>
    public static ProgramDisplay getProgramDisplay()
    {
        return ScreenIoTClientSDKHolder.programDisplay;
    }

    /// <summary>
    /// return the screen side firmware object
    /// </summary>
    public static ScreenFirmware getScreenFirmware()
    {
        return ScreenIoTClientSDKHolder.screenFirmware;
    }

    /// <summary>
    /// return the on media system actions change listener
    /// </summary>
    public static IMediaActionListener getMediaActionListener()
    {
        return ScreenIoTClientSDKHolder.mediaActionListener;        
    }

    
    /// <summary>
    /// return the settings actions change listener 
    /// </summary>
    public static ISettingsActionListener getSettingsActionListener()
    {
        return ScreenIoTClientSDKHolder.settingActionListener;
    }

    /// <summary>
    /// return the firmware change listener
    /// </summary>
    public static IFirmwareListener getFirmwareListener()
    {
        return ScreenIoTClientSDKHolder.firmListener;
    }

    /// <summary>
    /// return the urgent system action change listener
    /// </summary>
    public static IUrgentEventListener getUrgentEventListener()
    {
        return ScreenIoTClientSDKHolder.urgentEventListener;
    }
	
	/*
	 * init all screen configs and programs 
	 */
	public boolean init(String strConfigJsonFile, boolean bForceStopStatus,
			           IMediaActionListener maListener, 
			           ISettingsActionListener saListener,
					   IFirmwareListener fwListerner, 
					   IUrgentEventListener iUEListener) {
		// Runs first because the file paths below are derived from its local store path. On
		// failure no listener is changed.
		if (!ScreenIoTClientSDKHolder.devicConfig.Initialze(strConfigJsonFile)) {
			return false;
		}
		//
		// register the media system action handlers
		//
		if ((maListener == null) || (saListener == null)
				|| (fwListerner == null) || (iUEListener == null)) {
			// All four listeners are required. The device config has already been initialized when
			// this returns false.
			return false;
		}

		// The identity checks have the same effect as plain assignment.
		if (ScreenIoTClientSDKHolder.mediaActionListener != maListener) {
			ScreenIoTClientSDKHolder.mediaActionListener = maListener;
		}
		if (ScreenIoTClientSDKHolder.settingActionListener != saListener) {
			ScreenIoTClientSDKHolder.settingActionListener = saListener;
		}
		if (ScreenIoTClientSDKHolder.firmListener != fwListerner) {
			ScreenIoTClientSDKHolder.firmListener = fwListerner;
		}
		if (ScreenIoTClientSDKHolder.urgentEventListener != iUEListener) {
			ScreenIoTClientSDKHolder.urgentEventListener = iUEListener;
		}
		
		// download manager service started
		ScreenIoTClientSDKHolder.downloadMgr.Initialze();

		// all support file init
		ScreenIoTClientSDKHolder.screenFirmware.Initialze(ScreenIoTClientSDKHolder.devicConfig
				.getDeviceSysSettings().getLocalstorepath()
				+ ScreenFirmware.TAG_FIRMWARE_CONFIG);
		
		ScreenIoTClientSDKHolder.deviceResource.Initialze(ScreenIoTClientSDKHolder.devicConfig
				.getDeviceSysSettings().getLocalstorepath()
				+ DeviceResource.TAG_LOCALRESOURCE_CONFIG);

		// media display init
		ScreenIoTClientSDKHolder.programDisplay.Initialze();
		// ForceStopAll is applied after the display is initialized and before the program manager
		// loads deviceprogram.json.
		if (bForceStopStatus)
		{
			getProgramDisplay().ForceStopAll();
		}
		// program manager init
		ScreenIoTClientSDKHolder.programMgr.Initialze(ScreenIoTClientSDKHolder.devicConfig
				.getDeviceSysSettings().getLocalstorepath()
				+ ProgramManager.TAG_PROGRAM_CONFIG);
		
		// sdk inited
		return true;
	}

	/*
	 * connect to specified mqtt server
	 */
	public boolean connectServer() {
		// Separate from init; nothing here checks that init has run.
		return ScreenIoTClientSDKHolder.mqttWrapper.inIt();
	}

	/*
	 * disconnect from specified mqtt server 
	 */
	public boolean disConnectServer() {
		return ScreenIoTClientSDKHolder.mqttWrapper.Uninit();
	}

	/*
	 * uninitialize the sdk, when the embedded application begin quit 
	 */
	public boolean unInit() {
		
		// Disconnects before shutting components down. The firmware object flushes to its file in
		// UnInitialze.
		disConnectServer();
		
		ScreenIoTClientSDKHolder.programMgr.UnInitialze();
		ScreenIoTClientSDKHolder.programDisplay.UnInitialze();
		ScreenIoTClientSDKHolder.deviceResource.UnInitialze();
		ScreenIoTClientSDKHolder.screenFirmware.UnInitialze();
		ScreenIoTClientSDKHolder.downloadMgr.UnInitialze();

		// From here the listener getters return null, so code that calls listeners must check for
		// null.
		ScreenIoTClientSDKHolder.mediaActionListener = null;
		ScreenIoTClientSDKHolder.settingActionListener = null;
		ScreenIoTClientSDKHolder.firmListener = null;
		ScreenIoTClientSDKHolder.urgentEventListener = null;	

		// The device config is released last, after the components that took their paths from it.
		ScreenIoTClientSDKHolder.devicConfig.UnInitialze();
		
		// Always true; component results are not checked.
		return true;
	}
	
	/*
	 * publish a raw message through the mqtt connection
	 */
	public boolean publishMessage(String strMsg)
	{
		return ScreenIoTClientSDKHolder.mqttWrapper.publishConent(strMsg);
	}	
	/*
	*  notify the play status for a special media play cmd
	*/
	public boolean NotifyMediaPlayStatus(String strMediaID, String ZoneID, ProgramMedia.MediaPlayStatus PlayStatus)
	{
		return getProgramDisplay().UpdateCurrentPlayStatus(strMediaID, ZoneID, PlayStatus);
	}
	
	// get the program media object by its id
	public ProgramMedia GetMediaObjectByID(String MediaID)
	{
		return getDeviceResource().GetProgramMedia(MediaID);
	}
	
	/*
	* asynchronous report the system current layout event
	*/
	public boolean NotifyToGetScreenLayout()
	{
		return ScreenMsgHandler.ReportGetScreenLayout();
	}	
	
	/*
	* send response to the snapshot download to user
	*/
	public boolean  NotifySnapshot(String strUrl)
	{
		return ScreenMsgHandler.ResponseSnapshotResult(strUrl);
	}
	
	/*
	* notify the system current error event to server
	*/
	public boolean  NotifySystemEvent(String errormsg)
	{
		return ScreenMsgHandler.ReportSystemEvent(errormsg);
	}
	
	/*
	 *response the totally result for one settings set in settings objects 
	 */
	public boolean  NotifyDisplaySettingsResult(String SettingsName, String SetValue, boolean bSuccess)
	{
		return ScreenMsgHandler.ResponseSettingsSetResult(SettingsName, SetValue, bSuccess);	
	}

	/*
	 *response the totally result for one settings set in systemsettings objects 
	 */
	public boolean  NotifySystemSettingsResult(String SettingsName, String SetValue, boolean bSuccess)
	{
		// Sends the same settings response as NotifyDisplaySettingsResult.
		return ScreenMsgHandler.ResponseSettingsSetResult(SettingsName, SetValue, bSuccess);	
	}
	
	/*
	 *notify the restore to default factory settings
	 */
	public boolean  NotifyRestoreSettingsResult(boolean bSuccess)
	{
		return ScreenMsgHandler.ResponseRestoreSettingsResult(bSuccess);	
	}
	
	/*
	 *inform system to start to download the new firmware
	 */
	public boolean NotifyFirmwareDownload()
	{
		return ScreenMsgHandler.ReportDownloadFirmware();
	}	

	/*
	 *response the firmware upgrading status event to server
	 */
	public boolean NotifyFirmwareUpgradingStatus(ScreenFirmware object, boolean bSuccess)
	{
		return ScreenMsgHandler.ReportFirmwareUpgrading(object, bSuccess);	
	}
	
	/*
	 *response the force stop result to server
	 */
	public boolean NotifyForceStopResult(boolean bSuccess)
	{
		return ScreenMsgHandler.ResponseForceStopResult(bSuccess);	
	}

	public boolean NotifyForceResumeResult(boolean bSuccess)
	{
		return ScreenMsgHandler.ResponseForceResumeResult(bSuccess);	
	}
	
	/**
	 * Event names match ignoring case; a null val throws, and any other string does nothing.
	 */
	public void Test(String val)
	{
		if (val.equalsIgnoreCase("iotevent.config.getlayout"))
		{
			ScreenIoTClientSDK.getInstance().NotifyToGetScreenLayout();
			return;
		}
		else if (val.equalsIgnoreCase("iotevent.system.hardwarderror"))
		{
			ScreenIoTClientSDK.getInstance().NotifySystemEvent("Simulator System Error Here!");
		}
		else if (val.equalsIgnoreCase("iotevent.program.playerror"))
		{
			ScreenIoTClientSDK.getInstance().NotifyMediaPlayStatus("SimulatorMediaID", "media", ProgramMedia.MediaPlayStatus.MEDIA_PLAY_STATUS_ERROR);
		}
	  }
}
