/*
 * Downloads program media and firmware files over HTTP with OkHttp. DownLoadFile places an ID and
 * URL in a map and a FIFO list, both guarded by one lock. A worker thread polls the head of the
 * list every 500 ms and starts its call whenever the bDownloading flag is clear. The asynchronous
 * callback saves the body under the store directory and then calls NotifyDownloadTaskFinished.
 * That method removes the head entry, records the path, reports the result, notifies the listener,
 * and finally clears the flag so the next head can start. An entry stays at the head of the list
 * for the whole time its download runs.
 */
package com.example.screensdk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/*
Behavior：支持排队，一个一个下载
 */
class DownloadManger implements Runnable{
    /**
     * The worker loop exits only when bExit is seen true after a sleep, so stopping can take up to
     * 500 ms.
     */
    @Override
    public void run() {
        while ( false == bExit) {
            try {
                Thread.sleep(500); //毫秒
                // Only one download is in flight at a time: while the flag is set, the loop keeps
                // sleeping without touching the queue.
                if (true == bDownloading)
                {
                    continue;
                }

                // The write lock keeps the list head and its map entry consistent with concurrent
                // adds and with DelDownloadTask running on a callback thread.
                lockMapDownload.writeLock().lock();
                if (requestIdList.size() != 0)
                {
                    // The head is only read here, not removed; it is removed later by
                    // DelDownloadTask once its callback finishes.
                    String id = requestIdList.get(0);

                    DownloadRequest dr = cacheMapDownload.get(id);
                    if (dr != null)
                    {
                        ScreenMsgHandler.ReportProgramMediaDownload(id);
                        // The progress report is sent before the call is enqueued, and
                        // StartDownloadTask sets bDownloading, which blocks the next iteration
                        // from starting the same head again.
                        StartDownloadTask(dr.getCall());
                    }
                }
                lockMapDownload.writeLock().unlock();
            } catch(InterruptedException ie) {
                // An interrupt is only logged; the loop carries on and stops only through bExit.
                ie.printStackTrace();
            }
        }
    }

    /**
     * If a previous worker exists, join waits for it to see bExit and end, so two workers never
     * poll the same queue.
     */
    public void Initialze() {
        if (bInit) return;

        //a worker left by UnInitialze ends after its current sleep; wait for it before starting anew
        if (downloader != null) {
            try {
                downloader.join();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        bExit = false;
        downloader = new Thread(this);
        downloader.start();

        bInit = true;
    }

    /**
     * Only flags are changed: queued entries stay in the map and list and resume after the next
     * Initialze, and a download already in flight still completes through its callback.
     */
    public void UnInitialze() {
        bExit = true;
        bInit = false;
    }

    /**
     * Deduplicated by ID alone: while an ID is queued or downloading, a second request with that
     * ID is ignored even if its URL differs. Once it finishes, the ID can be queued again.
     */
    public void DownLoadFile(String strMID, String strURL) {
        if (CheckExist(strMID)) return;
        AddDownloadTask(strMID, strURL);
    }

    private boolean CheckExist(String strID) {
        lockMapDownload.writeLock().lock();
        boolean bExist = cacheMapDownload.containsKey(strID);
        lockMapDownload.writeLock().unlock();

        return bExist;
    }

    private boolean AddDownloadTask(String strMID, String strURL) {
        //a malformed URL is refused before the lock is taken
        Request mRequest = null;
        try {
            mRequest = new Request.Builder().url(strURL).build();
        } catch (Exception e) {
            System.err.println("Invalid Download URL: " + strURL);
            return false;
        }

        lockMapDownload.writeLock().lock();

        // A new OkHttpClient is created for each request, and the Call is only prepared here; it
        // does not run until it reaches the head and the worker enqueues it.
        OkHttpClient httpClient = new OkHttpClient();
        Call newCall = httpClient.newCall(mRequest);
        DownloadRequest newRequest = new DownloadRequest(strMID, strURL, newCall);

        // Map and list are updated together under the lock, so every listed ID has a map entry.
        cacheMapDownload.put(strMID, newRequest);
        requestIdList.add(strMID);

        lockMapDownload.writeLock().unlock();

        return true;
    }

    /**
     * Builds the file name for a finished call. For a media item with ID m1 and extension mp4 it
     * returns "m1.mp4"; if the ID matches the firmware instead, it returns the ID followed by
     * ".apk". It returns null on an empty queue or when no media or firmware has that ID.
     */
    private String GetDownloadTaskID(Call call) {
        boolean bRst = true;
        String strID = "";

        lockMapDownload.writeLock().lock();
        if (requestIdList.size() != 0)
        {
            strID = requestIdList.get(0);
            //should check whether equal to id saved most front
            DownloadRequest dr = cacheMapDownload.get(strID);

            if (dr != null)
            {
                // Calls are compared by identity, so only the call that was actually started for
                // the head entry is accepted.
                if (dr.getCall() != call)
                    bRst = false;
                else
                    bRst = true;
            }
        }
        lockMapDownload.writeLock().unlock();

        if (true == bRst && strID.length() > 0)
        {
            ProgramMedia media = ScreenIoTClientSDK.getDeviceResource().GetProgramMedia(strID);

            if (media != null)
            {
                return media.getId() + "." + media.getMediaextension();
            }
            else
            {
                //check whether firmware
                if (ScreenIoTClientSDK.getScreenFirmware().getId().equalsIgnoreCase(strID))
                    return ScreenIoTClientSDK.getScreenFirmware().getId()+".apk";
            }
        }

        return null;
    }

    /**
     * Removes the head entry only if its Call is the one given. It returns the head ID in every
     * case, or "" when the queue is empty.
     */
    private String DelDownloadTask(Call call) {
        boolean bRst = true;
        String strID = "";

        lockMapDownload.writeLock().lock();
        if (requestIdList.size() != 0)
        {
            strID = requestIdList.get(0);
            //should check whether equal to id saved most front
            DownloadRequest dr = cacheMapDownload.get(strID);

            if (dr != null)
            {
                if (dr.getCall() != call)
                    bRst = false;
                else
                {
                    //delete download task
                    cacheMapDownload.remove(strID);
                    requestIdList.remove(0);
                }
            }
        }
        lockMapDownload.writeLock().unlock();

        return strID;
    }

    /**
     * Uses the anonymous callback so that both failure and response paths end in
     * NotifyDownloadTaskFinished, which is what clears the busy flag.
     */
    private void StartDownloadTask(Call call) {
        Callback mcb = new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e) {

                // A network failure produces no file, so the path is "" and the result is reported
                // as an error.
                NotifyDownloadTaskFinished(call, "", false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Sink sink = null;
                BufferedSink bufferedSink = null;
                String strPath = "";
                String strFileName = "";
                File dest = null;
                boolean bSaved = false;

                try {
                    //an error status such as not found is a failed download, not a file
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    strPath = ScreenIoTClientSDK.getDeviceConfig().getDeviceSysSettings().getLocalstorepath();
                    // If no name is found this is null, and new File(parent, null) throws
                    // NullPointerException, which the catch below handles.
                    strFileName = GetDownloadTaskID(call);
                    dest = new File(strPath, strFileName);
                    sink = Okio.sink(dest);
                    bufferedSink = Okio.buffer(sink);
                    bufferedSink.writeAll(response.body().source());
                    bufferedSink.close();
                    // Set only after the whole body has been written and the sink closed, so a
                    // partial write is reported as a failure.
                    bSaved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The return does not skip the finally block, so every response, saved or not,
                    // reaches NotifyDownloadTaskFinished.
                    return;
                } finally {
                    if (bufferedSink != null) {
                        bufferedSink.close();
                    }
                    response.close();

                    // dest is null when the failure came before the file was created, so "" is
                    // passed as the path.
                    NotifyDownloadTaskFinished(call, (dest != null ? dest.getPath() : ""), bSaved);
                }
            }
        };

        // enqueue returns at once and OkHttp runs the callback on its own thread, which is why
        // bDownloading and the shared map are accessed across threads.
        call.enqueue(mcb);
        bDownloading = true;
    }

    //the finished download task is removed from the map and the queue
    private void NotifyDownloadTaskFinished(Call call, String strLocalPath, boolean bSuccess) {
        //delete download task
        String strID = DelDownloadTask(call);

        //check whether firmware
        String strFirmwareID = ScreenIoTClientSDK.getScreenFirmware().getId();
        // The firmware check runs first; a matching ID takes the firmware path and never reaches
        // the media updates below.
        if (strFirmwareID != null && strFirmwareID.equalsIgnoreCase(strID))
        {
            if (bSuccess)
            {
                //update local firmware information
                ScreenIoTClientSDK.getScreenFirmware().setPath(strLocalPath);
                ScreenIoTClientSDK.getScreenFirmware().Flush();
            }
            //report message - for firmware
            ScreenMsgHandler.ReportDownloadFirmwareResult(bSuccess);
            //Callback user
            ScreenIoTClientSDK.getFirmwareListener().OnFirmwareDownloadStatus(ScreenIoTClientSDK.getScreenFirmware(),
                    (true == bSuccess ? ScreenFirmware.FirmwareDownloadStatus.FW_DOWNLOAD_STATUS_FINISHED:
                            ScreenFirmware.FirmwareDownloadStatus.FW_DOWNLOAD_STATUS_ERROR));
            //set flag
            bDownloading = false;
            // Returning here skips the media handling below, after bDownloading has already been
            // cleared for the firmware case.
            return;
        }

        // On success the path is stored and the resource list saved before the report and listener
        // call, so listeners see the updated local path.
        if (bSuccess)
        {
            //update local path
            ScreenIoTClientSDK.getDeviceResource().UpdateLocalPath(strID, strLocalPath);
            //save device resource
            ScreenIoTClientSDK.getDeviceResource().Flush();
        }
        //report message
        String strEventData = Program.GetDownloadProgramMediaResponse(strID);
        ScreenMsgHandler.ReportProgramMediaDownloadResult(bSuccess, strEventData);
        //call back to user
        ScreenIoTClientSDK.getMediaActionListener().OnMediaDownloadStatus(strID, (true == bSuccess?ProgramMedia.MediaDownloadStatus.MEDIA_DOWNLOAD_STATUS_FINISHED:
                ProgramMedia.MediaDownloadStatus.MEDIA_DOWNLOAD_STATUS_ERROR));
        // The flag is cleared last, so the worker cannot start the next download until reporting
        // and listener callbacks are done.
        bDownloading = false;
    }

    /**
     * bInit is read and written only by Initialze and UnInitialze.
     */
    private boolean bInit = false;
    /**
     * bExit is volatile because it is written by the caller's thread and read by the worker loop.
     */
    private volatile boolean bExit = false;
    private Thread downloader = null;

    private final ReadWriteLock lockMapDownload = new ReentrantReadWriteLock();
    /**
     * Keyed by media or firmware ID; an entry is removed only by DelDownloadTask.
     */
    private Map<String, DownloadRequest> cacheMapDownload = new HashMap<String, DownloadRequest>();
    //keep ordering, put in first, execute first
    private List<String> requestIdList = new ArrayList<String>();
    /**
     * Written by the worker and by OkHttp callback threads, and read by the worker, hence
     * volatile.
     */
    private volatile boolean bDownloading = false;
}
