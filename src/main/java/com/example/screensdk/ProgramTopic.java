/*
 * Holds one program topic and unpacks its JSON fields. The environment and content setters store
 * the raw text first and then parse it. setEnvironment builds a fresh DeviceDisplaySettings from
 * whichever display keys are present. setContent fills in title, notice, audio and the list of
 * media ids. The remaining getters only read back what those two setters derived, and parse errors
 * are swallowed, so text that fails to parse is still stored as given.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProgramTopic {
	public ProgramTopic()
	{
		
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEnvironment() {
		return environment;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
		// if the topic has its own environment setting 
		// update the environment settings from json text 
		try {

			// A null parse result returns before topicsettings is touched, so the previous
			// settings object, or null, stays in place.
			JSONObject objRoot = JSONObject.parseObject(environment);
            if (objRoot == null)
            {
                return;            	
            }

            // A new object is made on each call, so keys missing from this text are left as a new
            // DeviceDisplaySettings has them rather than carried over from an earlier environment.
            topicsettings = new DeviceDisplaySettings();

            if (objRoot.containsKey("brightness"))
            {
            	topicsettings.setBrightness(objRoot.getString("brightness"));
            }

            if (objRoot.containsKey("sleepbrightness"))
            {
            	topicsettings.setSleepbrightness(objRoot.getString("sleepbrightness"));
            }
            if (objRoot.containsKey("volume"))
            {
                 topicsettings.setVolume(objRoot.getString("volume"));
            }
            if (objRoot.containsKey("screensaverinterval"))
            {
                topicsettings.setScreensaverinterval(objRoot.getString("screensaverinterval"));                
            }
            if (objRoot.containsKey("fullscreen"))
            {
            	topicsettings.setFullscreen(objRoot.getString("fullscreen"));
            }
            if (objRoot.containsKey("titleshow"))
            {
            	topicsettings.setTitleshow(objRoot.getString("titleshow"));
            }

            if (objRoot.containsKey("publicinforshow"))
            {
            	topicsettings.setPublicinforshow(objRoot.getString("publicinforshow"));
            }

            if (objRoot.containsKey("timeshow"))
            {
            	topicsettings.setTimeshow(objRoot.getString("timeshow"));
            }
		}
		catch(Exception e)
		{
			
		}
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
		// update the topic info with the topic content
		try {

			JSONObject objRoot = JSONObject.parseObject(content);
            if (objRoot == null)
            {
                return;
            }
            
            // Title, notice and audio are overwritten only when their key is present; absent keys
            // keep the values from an earlier call.
            if (objRoot.containsKey(ProgramTopic.TAG_TOPIC_CONTENT_TITLE))
            {
                title = objRoot.getString(ProgramTopic.TAG_TOPIC_CONTENT_TITLE);            
            }
            if (objRoot.containsKey(ProgramTopic.TAG_TOPIC_CONTENT_NOTICE))
            {
                 notice = objRoot.getString(ProgramTopic.TAG_TOPIC_CONTENT_NOTICE);
            }
            if (objRoot.containsKey(ProgramTopic.TAG_TOPIC_CONTENT_AUDIO))
            {
                audio = objRoot.getString(ProgramTopic.TAG_TOPIC_CONTENT_AUDIO);                
            }
            if (objRoot.containsKey(ProgramTopic.TAG_TOPIC_CONTENT_MEDIALIST))
            {
            	// media ids as a json array
            	JSONArray medias = objRoot.getJSONArray(ProgramTopic.TAG_TOPIC_CONTENT_MEDIALIST);
            	// Ids are appended to the existing list, which is never cleared, so calling
            	// setContent twice with the same medialist holds each id twice. A medialist key
            	// whose value is null makes medias null, and the size call then throws, which the
            	// catch below swallows.
            	for (int i=0;i<medias.size();i++)
            	{
            		medialist.add(medias.getString(i));
            	}                 	
            }			
		}
		catch(Exception e)
		{
			
		}

	}
	public String getTitle() {
		return title;
	}
	public String getNotice() {
		return notice;
	}
	public List<String> getMedialist() {
		// Returns the field itself, so changes made by a caller show in this topic.
		return medialist;
	}
	public String getAudio() {
		return audio;
	}
	public DeviceDisplaySettings getTopicsettings() {
		return topicsettings;
	}

	private String id = "";
	private String environment = "";
	private String content = "";
	private String title = "";
	private String notice = "";
	private String audio = "";
	private List<String> medialist = new ArrayList<String>();
	/**
	 * Stays null until an environment text parses to a JSON object.
	 */
	private DeviceDisplaySettings topicsettings = null;
	
	/**
	 * Key names of the topic JSON; of these, only the title, notice, audio and medialist keys are
	 * read in this class.
	 */
	public static final String   TAG_TOPIC_GROUP = "topics";
	public static final String   TAG_TOPIC_ID = "id";
	public static final String   TAG_TOPIC_ENV = "devicedisplayparameter";
	public static final String   TAG_TOPIC_CONTENT = "content";
	public static final String   TAG_TOPIC_CONTENT_TITLE = "title";
	public static final String   TAG_TOPIC_CONTENT_NOTICE = "notice";
	public static final String   TAG_TOPIC_CONTENT_AUDIO = "audio";
	public static final String   TAG_TOPIC_CONTENT_MEDIA = "media";
	public static final String   TAG_TOPIC_CONTENT_MEDIALIST = "medialist";
}
