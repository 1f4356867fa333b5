// Stand-in for the JieLi Bluetooth OTA SDK (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.model.response;

/** What the device reports of itself. */
public class TargetInfoResponse {
    private final String versionName;

    public TargetInfoResponse(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
