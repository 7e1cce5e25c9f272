/*
 * Declares asynchronous access to a device record: getDevice and updateDevice report back through
 * a success listener carrying a DeviceResponse or a failure listener carrying a Throwable, while
 * the last registered device id is read synchronously.
 */
package com.vallelix.storage.repository.device;

import androidx.annotation.NonNull;

import com.vallelix.module.data.model.api.response.DeviceResponse;

public interface DeviceRepository {

    /**
     * Interface fields are implicitly public, static and final, so this version string is a
     * compile-time constant shared by every implementation.
     */
    String APP_VERSION = "9.0.9(625)";

    void getDevice(@NonNull String deviceId, @NonNull OnDeviceSuccessListener listener, @NonNull OnFailureListener errorListener);

    void updateDevice(@NonNull DeviceResponse deviceResponse, @NonNull OnDeviceSuccessListener listener, @NonNull OnFailureListener errorListener);

    String getLastRegisteredDeviceId();

    interface OnDeviceSuccessListener {
        void onSuccess(@NonNull DeviceResponse deviceResponse);
    }

    interface OnFailureListener {
        void onFailure(@NonNull Throwable reason);
    }
}
