/*
 * Holds one queued download's ID, URL and prepared Call; DownloadManger matches finished callbacks
 * to the queue head by comparing this Call by identity.
 */
package com.example.screensdk;

import okhttp3.Call;

class DownloadRequest {
    public DownloadRequest(String strMID, String strURL, Call icall) {
        mid = strMID;
        url = strURL;
        call = icall;
    }

    public String getMid() {
        return mid;
    }

    public String getUrl() {
        return url;
    }

    public Call getCall() {
        return call;
    }

    private String mid = "";    //Media ID or Firmware ID
    private String url = "";
    private Call call = null;
}
