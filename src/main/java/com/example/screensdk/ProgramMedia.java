/*
 * Holds one media item's fields and derives its kind and file extension from a MIME-like type
 * string. NeedToDownload combines the reference count, the kind and the local path to decide
 * whether the file still has to be fetched. Nested enums name media kinds, download and play
 * states, and play commands, and the string constants name JSON keys and type prefixes.
 */
package com.example.screensdk;

import java.io.File;

public class ProgramMedia {

    public String getType() {
        return type;
    }

    /**
     * Each known prefix is tested in turn; a type matching none of them leaves the previous kind,
     * which starts as MEDIA_NONE. The extension is the text after the last '/', or the whole
     * string if there is none. Example: "video/mp4" gives MEDIA_VIDEO and "mp4".
     */
    public void setType(String type) {
        this.type = type;
        if(type.startsWith(ProgramMedia.TAG_MEDIA_TYPE_VIDEO))
            this.mediatype = ProgramMediaType.MEDIA_VIDEO;

        if(type.startsWith(ProgramMedia.TAG_MEDIA_TYPE_IMAGE))
            this.mediatype = ProgramMediaType.MEDIA_IMAGE;

        if(type.startsWith(ProgramMedia.TAG_MEDIA_TYPE_AUDIO))
            this.mediatype = ProgramMediaType.MEDIA_AUDIO;

        if(type.startsWith(ProgramMedia.TAG_MEDIA_TYPE_WEB))
            this.mediatype = ProgramMediaType.MEDIA_WEB;

        this.mediaextension = type.substring(type.lastIndexOf("/")+1);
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

    public String getDuration() {
        return duration;
    }

    /**
     * A null duration is ignored and the previous value, which starts empty, is kept.
     */
    public void setDuration(String duration) {
        if(duration != null)
            this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ProgramMediaType getMediatype() {
        return mediatype;
    }

    public String getMediaextension() {
        return mediaextension;
    }

    public long getRefcount() {
        return refcount;
    }

    public void setRefcount(long refcount) {
        this.refcount = refcount;
    }

    /**
     * Returns true only when the item is referenced (refcount above 0), is video, audio or image,
     * and no file exists at its path. Web items and items of unknown kind are never downloaded.
     */
    public boolean NeedToDownload() {
        if(getRefcount() <= 0)
            return false;

        if(getMediatype() == ProgramMediaType.MEDIA_WEB || getMediatype() == ProgramMediaType.MEDIA_NONE)
            return false;

        File file = new File(getPath());
        if (file.exists()) {
            return  false;
        }
        else {
            return  true;
        }
    }

    /**
     * A count of 0 or less makes NeedToDownload report that no download is needed.
     */
    private long refcount = 0;
    private String type = "";
    private String id = "";
    private String digest = "";
    private String source = "";
    private String duration = "";
    private String path = "";
    private ProgramMediaType mediatype = ProgramMediaType.MEDIA_NONE;
    /**
     * Set only by setType, from the text after the last '/'.
     */
    private String mediaextension = "";

    public static enum ProgramMediaType {
        MEDIA_VIDEO,
        MEDIA_AUDIO,
        MEDIA_IMAGE,
        MEDIA_WEB,
        MEDIA_NONE,
    }

    public static enum MediaDownloadStatus {
        MEDIA_DOWNLOAD_STATUS_ERROR,
        MEDIA_DOWNLOAD_STATUS_START,
        MEDIA_DOWNLOAD_STATUS_GROGRESS,
        MEDIA_DOWNLOAD_STATUS_FINISHED,
    }

    public static enum MediaPlayStatus {
        MEDIA_PLAY_STATUS_NONE,
        MEDIA_PLAY_STATUS_ERROR,
        MEDIA_PLAY_STATUS_START,
        MEDIA_PLAY_STATUS_GROGRESS,
        MEDIA_PLAY_STATUS_FINISHED,
    }

    public static enum MediaPlayCommand {
        MEDIA_PLAY_COMMAND_PLAY,
        MEDIA_PLAY_COMMAND_STOP,
    };

    //Json
    public static final String TAG_PROGRAM_RSPONSE_ID       = "programid";

    public static final String TAG_MEDIA_GROUP              = "medias";

    public static final String TAG_MEDIA_TYPE               = "type";
    public static final String TAG_MEDIA_ID                 = "id";
    public static final String TAG_MEDIA_DIGEST             = "digest";
    public static final String TAG_MEDIA_SOURCE             = "source";
    public static final String TAG_MEDIA_DURATION           = "duration";
    public static final String TAG_MEDIA_LOCAL_PATH         = "path";

    public static final String TAG_MEDIA_TYPE_VIDEO         = "video";
    public static final String TAG_MEDIA_TYPE_IMAGE         = "image";
    public static final String TAG_MEDIA_TYPE_AUDIO         = "audio";
    public static final String TAG_MEDIA_TYPE_WEB           = "web";
}
