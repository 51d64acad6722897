/*
 * Keeps the record of the newest firmware the device knows about and saves it as a small JSON
 * file. A record comes from server JSON through GeneratorFirmwareObject or from the saved file
 * through Initialze, and Update copies one record's fields into another. CheckDownloadNeeded
 * compares the record's version with the device's current firmware version and then checks whether
 * the package file is already on disk. Initialze must run first because it fixes the file that
 * Flush writes to; UnInitialze flushes and then forgets that file. Flush writes the same key names
 * that Initialze reads back by property name, so a saved record can be read back.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class ScreenFirmware {

	/*
	 * firmware event status when its downloading begins, and progress, done, 
	 * or error
	 */
	public enum FirmwareDownloadStatus {
		FW_DOWNLOAD_STATUS_ERROR, FW_DOWNLOAD_STATUS_START, FW_DOWNLOAD_STATUS_GROGRESS, FW_DOWNLOAD_STATUS_FINISHED
	}	
	//属性
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String name) {
		this.pkgname = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// Null is ignored, so a record without a path keeps its current one; path is therefore
		// never null, which CheckDownloadNeeded relies on when it builds a File.
		if (path == null) {
			return;
		}
		this.path = path;	
	}

	/*
	 * check current firmware and latest new firmware's version, for there is any 
	 * newer version firmware on server and check whether it is downloaded yet or not
	 */
	public boolean CheckDownloadNeeded()
	{
		String strCur = ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getFirmwareversion();
		String strNew = getVersion();
		
		// Any case-insensitive difference counts, not only a higher version. An empty or missing new
		// version never triggers a download.
		if ((strNew != null) && (strNew.length() > 0) && (!strCur.equalsIgnoreCase(strNew)))
		{
			// Example: the device runs 1.0.2 and the record says 1.0.3; a download is needed only
			// if no file exists yet at path, since an existing file is taken as already downloaded
			// without checking its digest.
			File file = new File(path);
			if (file.exists())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	/*
	 * update the new firmware 
	 */
	public void Update(ScreenFirmware newFW)
	{
		// A null record is ignored; a null path in newFW leaves this record's path unchanged,
		// while every other field is overwritten, even with null.
		if (newFW == null)
		{
			return;
		}
		setType(newFW.getType());
		setPkgname(newFW.getPkgname());
		setId(newFW.getId());
		setDigest(newFW.getDigest());
		setSource(newFW.getSource());
		setVersion(newFW.getVersion());
		setPath(newFW.getPath());
	}
	
	public ScreenFirmware()
	{
		type = "";
		pkgname = "";
		id = "";
		digest = "";
		source = "";
		version = "";
		path = "";
		fwconfig = "";
		bInit = false;
	}

	public boolean Initialze(String strNewFirmware) {

		
		// Once initialised, later calls return at once, even for a different file name, until
		// UnInitialze resets bInit.
		if (bInit)
		{
			return true;
		}	
		File file = new File(strNewFirmware);
		if (file.exists())
		{
			// the reader, and with it the file, is closed on every path
			try (JSONReader jr = new JSONReader(new FileReader(strNewFirmware))) {
				
				// Bean mapping fills the fields by property name, which matches the TAG_FIRMWARE
				// keys that Flush writes.
				ScreenFirmware fw = jr.readObject(ScreenFirmware.class);
				if (fw != null)
				{
					setType(fw.getType());
					setPkgname(fw.getPkgname());
					setId(fw.getId());
					setDigest(fw.getDigest());
					setSource(fw.getSource());
					setVersion(fw.getVersion());
					setPath(fw.getPath());	
				}				
			} 
			catch (FileNotFoundException e)
			{
				e.printStackTrace();				
			}
		}
		// Recorded even when the file is missing, so a later Flush creates it there. The method
		// always returns true.
		fwconfig = strNewFirmware;
		bInit = true;		
		return true;
	}
	
	public boolean Flush() {
		// nothing to save without a firmware id
		
		if ((id == null) || (id.length() <=0))
		{
			return true;
		}
		
		FileOutputStream output = null;
		try {
			File file = new File(fwconfig);
			if (!file.exists())
			{
				try
				{
					file.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;				
				}				
			}
			BufferedOutputStream  buf = null;
			// FileOutputStream truncates an existing file, so each flush replaces the whole
			// record.
			output = new FileOutputStream(file);
			buf = new BufferedOutputStream(output);
			
			if (buf != null)
			{
				JSONObject object = new JSONObject();
				object.put(ScreenFirmware.TAG_FIRMWARE_TYPE, getType());
				object.put(ScreenFirmware.TAG_FIRMWARE_NAME, getPkgname());
				object.put(ScreenFirmware.TAG_FIRMWARE_ID, getId());
				object.put(ScreenFirmware.TAG_FIRMWARE_DIGEST, getDigest());
				object.put(ScreenFirmware.TAG_FIRMWARE_SOURCE, getSource());
				object.put(ScreenFirmware.TAG_FIRMWARE_VERSION, getVersion());
				object.put(ScreenFirmware.TAG_FIRMWARE_LOCAL, getPath());
				
				// getBytes uses the platform default charset.
				buf.write(object.toJSONString().getBytes());
				buf.flush();
				buf.close();				
			}
			if (output != null)
			{
				output.close();
			}
		}		
        catch(Exception e) {
                e.printStackTrace();        
                // a record that could not be written is reported as not saved
                return false;
        }
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	public boolean UnInitialze() {
		
		if (!bInit)
		{
			return true;
		}
		// The flush result is not checked; the file name is cleared either way.
		Flush();
		fwconfig = "";
		bInit = false;		
		return true;
	}
	
	private String type = "";
	private String pkgname = "";
	private String id = "";
	private String digest = "";
	private String source = "";
	private String version = "";
	private String path = "";
	private String fwconfig = "";
	private boolean bInit = false;
	
	public static ScreenFirmware GeneratorFirmwareObject(String strJson)
	{
		ScreenFirmware screenFirmware = null;
        try {        	
			JSONObject objRoot = JSONObject.parseObject(strJson);
            if (objRoot == null)
            {
                return null;
            }
            
            // Only type, id and source are required; the other keys may be missing and then read
            // as null, except that a null path leaves the new object's empty path.
            if (!objRoot.containsKey(ScreenFirmware.TAG_FIRMWARE_TYPE) ||
            	!objRoot.containsKey(ScreenFirmware.TAG_FIRMWARE_ID)|| 
            	!objRoot.containsKey(ScreenFirmware.TAG_FIRMWARE_SOURCE))                
           {
                return null;
            }

            String type = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_TYPE);
            String name = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_NAME);
            String id = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_ID);
            String digest = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_DIGEST);
            String source = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_SOURCE);
            String version = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_VERSION);
            String localaddr = objRoot.getString(ScreenFirmware.TAG_FIRMWARE_LOCAL);

            screenFirmware = new ScreenFirmware();
            screenFirmware.setType(type);
            screenFirmware.setPkgname(name);
            screenFirmware.setId(id);
            screenFirmware.setDigest(digest);
            screenFirmware.setSource(source);
            screenFirmware.setVersion(version);            
            screenFirmware.setPath(localaddr);
		}
		catch (Exception e) {
	        // Any exception while parsing or copying makes the method return null.
	        System.err.print("Firmware Generator Exception: \n " + e.getMessage());
	        screenFirmware = null;
	    }
		return screenFirmware;
	}

	public static final String TAG_FIRMWARE_TYPE = "type";
	public static final String TAG_FIRMWARE_NAME = "pkgname";
	public static final String TAG_FIRMWARE_ID = "id";
	public static final String TAG_FIRMWARE_DIGEST = "digest";
	public static final String TAG_FIRMWARE_SOURCE = "source";
	public static final String TAG_FIRMWARE_VERSION = "version";
	public static final String TAG_FIRMWARE_LOCAL = "path";
	/**
	 * File name only; init appends it to the device's local store path to build the argument for
	 * Initialze.
	 */
	public static final String TAG_FIRMWARE_CONFIG = "devicefirmware.json";
}
