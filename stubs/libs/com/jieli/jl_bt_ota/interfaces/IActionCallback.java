// Stand-in for the JieLi Bluetooth OTA SDK (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/** The answer to one request to the device. */
public interface IActionCallback<T> {
    void onSuccess(T value);

    void onError(BaseError error);
}
