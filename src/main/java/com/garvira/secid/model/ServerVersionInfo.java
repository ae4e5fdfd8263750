package com.garvira.secid.model;

/**
 * Update information from the gateway, posted as a sticky EventBus event by CheckUpdateService.
 */
public class ServerVersionInfo {

    private int versionCode = 0;
    // 2: "now" or "later"; 1: "now" only.
    private int isUpdate = 0;
    // Base64 (NO_WRAP) of the release note.
    private String updateMessage = "";
    private String downloadURL = "";
    // Package the update belongs to; "" means any.
    public String package_name_gateway = "";

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage == null ? "" : updateMessage;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL == null ? "" : downloadURL;
    }
}
