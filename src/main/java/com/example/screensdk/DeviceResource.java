/*
 * Keeps a registry of program media by id, each with a reference count, and persists it as a JSON
 * array in one file. Initialze loads the file through AddResource; AddResource and DelResource
 * raise and lower counts, and DelResource deletes an entry's local file and flushes the registry
 * once its count reaches zero or below. Flush writes id, type, digest, source, duration and path
 * for each entry. The map is guarded by one static reentrant write lock shared by all instances,
 * so nested calls such as AddResource into CheckResource or DelResource into Flush take it again
 * without blocking.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DeviceResource {

    public DeviceResource() {}

    /**
     * Returns true at once when already loaded. A missing file is not an error: the registry
     * starts empty and still counts as initialized, with rFile as its path.
     */
    public boolean Initialze(String rFile) {
        if(true == bInit) {
            return true;
        }

        File file = new File(rFile);
        if (file.exists()) {
            // the reader, and with it the file, is closed on every path
            try (JSONReader jr = new JSONReader(new FileReader(rFile))) {
                // The file must hold a top-level array of objects, and every field is read as a
                // string.
                jr.startArray();

                while (jr.hasNext()){
                    JSONObject jobj = JSONObject.parseObject(jr.readObject().toString());
                    String id = jobj.getString("id");
                    String type = jobj.getString("type");
                    String digest = jobj.getString("digest");
                    String src = jobj.getString("source");
                    String length = jobj.getString("duration");
                    String path = jobj.getString("path");

                    ProgramMedia obj = new ProgramMedia();
                    obj.setId(id);
                    obj.setType(type);
                    obj.setDigest(digest);
                    obj.setSource(src);
                    obj.setDuration(length);
                    obj.setPath(path);
                    // Counts are not stored in the file; starting at -1 and passing through
                    // AddResource gives a loaded entry 0, and an id listed twice ends at 1 with
                    // the second object dropped.
                    obj.setRefcount(-1L);
                    AddResource(id, obj);
                }
                jr.endArray();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        this.resourceFile = rFile;
        bInit = true;
        return true;
    }

    /**
     * With an empty map the file is deleted, so the next Initialize starts empty. Reference counts
     * are not written, so a reload resets them as described at load. A failure while writing is
     * printed and returns false, and the file is closed on every path.
     */
    public boolean Flush() {
        if(mapResource.size() <= 0) {
            File file = new File(resourceFile);
            if (file.exists()) {
                file.delete();
            }
            return true;
        }

        FileOutputStream output = null;
        try {
            File file = new File(resourceFile);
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
            if(buf == null) {
                return true;
            }

            lockResource.writeLock().lock();
            JSONArray jsonArray = new JSONArray();
            // Entries are written in HashMap order, so the array need not follow load or insertion
            // order.
            for (Map.Entry<String, ProgramMedia> entry : mapResource.entrySet()) {
                JSONObject obj = new JSONObject();
                ProgramMedia media = entry.getValue();
                obj.put("id", media.getId());
                obj.put("type", media.getType());
                obj.put("digest", media.getDigest());
                obj.put("source", media.getSource());
                obj.put("duration", media.getDuration());
                obj.put("path", media.getPath());
                jsonArray.add(obj);
            }
            lockResource.writeLock().unlock();

            buf.write(jsonArray.toJSONString().getBytes());
            buf.flush();
            buf.close();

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

    public boolean UnInitialze() {
        if(!bInit) {
            return true;
        }

        Flush();
        // the next Initialze reloads the registry from the file, so no count is taken twice
        lockResource.writeLock().lock();
        mapResource.clear();
        lockResource.writeLock().unlock();
        this.resourceFile = "";
        bInit = false;
        return true;
    }

    public boolean CheckResource(String strID) {
        boolean bExist = false;

        lockResource.writeLock().lock();
        // Uses the write lock even for this read.
        bExist = mapResource.containsKey(strID);
        lockResource.writeLock().unlock();

        return bExist;
    }

    /**
     * For an existing id, the stored object's count is incremented and the media passed in is
     * discarded. The check and the change are made under one lock.
     */
    public boolean AddResource(String strID, ProgramMedia media) {
        lockResource.writeLock().lock();
        if(CheckResource(strID) == true) {
            ProgramMedia programMedia = mapResource.get(strID);
            programMedia.setRefcount(programMedia.getRefcount() + 1L);
            lockResource.writeLock().unlock();
            return true;
        }

        mapResource.put(strID, media);
        // The count starts from whatever value the passed media holds; with the -1 preset used at
        // load, a new entry starts at 0.
        media.setRefcount(media.getRefcount() + 1L);
        lockResource.writeLock().unlock();

        return true;
    }

    public boolean DelResource(String strID) {
        lockResource.writeLock().lock();
        if(CheckResource(strID) == false) {
            lockResource.writeLock().unlock();
            return true;
        }
        ProgramMedia media = mapResource.get(strID);
        media.setRefcount(media.getRefcount() - 1L);
        // Example: an entry loaded at 0 goes on the first call (0 to -1); one at 2 needs two calls
        // (2 to 1, then 1 to 0).
        if(media.getRefcount() <= 0L) {

            // If building or deleting the file path throws, for example on a null path, the
            // exception is dropped and the entry stays in the map with its lowered count.
            try {
                File file = new File(media.getPath());
                if (file.exists()) {
                    file.delete();
                }
                mapResource.remove(strID);
                // Flush runs under the held lock, so the file is rewritten, or deleted when this
                // was the last entry, before other threads can touch the map.
                Flush();
            } catch (Exception e) {
            }
        }
        lockResource.writeLock().unlock();
        return true;
    }

    /**
     * Changes the path in memory only; it reaches the file at the next Flush. Unknown ids are
     * ignored.
     */
    public void UpdateLocalPath(String strID, String strPath) {
        lockResource.writeLock().lock();
        if(CheckResource(strID) == false) {
            lockResource.writeLock().unlock();
            return;
        }
        ProgramMedia media = mapResource.get(strID);
        media.setPath(strPath);
        lockResource.writeLock().unlock();
    }

    public ProgramMedia GetProgramMedia(String strMID) {
        // The check and the lookup take the lock separately; if the entry is removed in between,
        // get also yields null.
        if(CheckResource(strMID) == false) {
            return null;
        }
        lockResource.writeLock().lock();
        ProgramMedia media = mapResource.get(strMID);
        lockResource.writeLock().unlock();

        return media;
    }

    public void UpdateResourceStatus() {
        lockResource.writeLock().lock();
        for (Map.Entry<String, ProgramMedia> entry : mapResource.entrySet()) {
            ProgramMedia media = entry.getValue();
            // Download requests are issued while the write lock is held, so registry calls from
            // other threads wait until the loop ends.
            if(media != null && media.NeedToDownload())
            {
                ScreenIoTClientSDK.getDownloadManager().DownLoadFile(media.getId(), media.getSource());
            }
        }
        lockResource.writeLock().unlock();
    }

    private boolean bInit = false;
    private  static final ReadWriteLock lockResource = new ReentrantReadWriteLock();
    private Map<String, ProgramMedia> mapResource = new HashMap<>();
    private String resourceFile = "";
    public static final String TAG_LOCALRESOURCE_CONFIG = "deviceresource.json";
}
