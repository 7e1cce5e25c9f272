/*
 * Fetches and updates the device registration through the web service, and copies each successful
 * result into the co-repository and shared storage. A fetch compares the number of enabled
 * notification types with the count stored by the last successful update, and logs any mismatch.
 * An update first stamps APP_VERSION onto a copy of the device. The caller's callbacks run
 * asynchronously through Retrofit's enqueue. Failures always reach the error listener, and every
 * error is logged except an ApiError with a connection, timeout or server-down code.
 */
package com.vallelix.storage.repository.device;

import androidx.annotation.NonNull;

import com.vallelix.api.webservice.VallelixService;
import com.vallelix.module.data.model.api.response.DeviceResponse;
import com.vallelix.module.data.model.api.response.FeedbackResponse;
import com.vallelix.module.data.model.api.response.NotificationTypeResponse;
import com.vallelix.module.data.model.domain.DeviceModel;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.util.Logger;
import com.vallelix.util.SharedStorageUtils;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class DeviceRepositoryImpl implements DeviceRepository {
    private final VallelixService service;
    private final Logger logger;
    private final SharedStorageUtils sharedStorageUtils;
    private final DeviceRepositoryCo deviceRepositoryCo;

    public DeviceRepositoryImpl(@NonNull VallelixService service,
                                @NonNull SharedStorageUtils sharedStorageUtils,
                                @NonNull DeviceRepositoryCo deviceRepositoryCo,
                                @NonNull Logger logger) {
        this.service = service;
        this.sharedStorageUtils = sharedStorageUtils;
        this.deviceRepositoryCo = deviceRepositoryCo;
        this.logger = logger;
    }

    @Override
    public void getDevice(@NonNull String deviceId, @NonNull final OnDeviceSuccessListener listener, @NonNull final OnFailureListener errorListener) {
        service.getDevice(deviceId).enqueue(new Callback<DeviceResponse>() {
            @Override
            public void onResponse(final Call<DeviceResponse> call, final Response<DeviceResponse> response) {
                // A non-2xx status is wrapped in HttpException and routed through onFailure so it
                // takes the same error path. The return keeps the success handling from running.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                final DeviceResponse deviceResponse = response.body();
                // A successful response with an empty body skips the check and the save, but null
                // is still passed to the listener below.
                if (deviceResponse != null) {
                    // Only reads the stored count; a fetch never updates it, so the baseline stays
                    // the one written by the last successful update.
                    reportSettingsCountDiscrepancies(deviceResponse);

                    deviceRepositoryCo.saveDevice(DeviceModel.Companion.fromLegacy(deviceResponse));
                }
                listener.onSuccess(deviceResponse);
            }

            @Override
            public void onFailure(final Call<DeviceResponse> call, final Throwable throwable) {
                errorListener.onFailure(throwable);
                if (!isAcceptableError(throwable)) logger.report("Error fetching device", throwable);
            }
        });
    }

    @Override
    public void updateDevice(@NonNull final DeviceResponse deviceResponse, @NonNull final OnDeviceSuccessListener listener, @NonNull final OnFailureListener errorListener) {
        // The version-stamped copy is built once, so the same object is sent, stored and handed to
        // the listener, not the caller's original.
        final DeviceResponse devicePayload = getDeviceWithUpdatedAppVersion(deviceResponse);
        service.updateDevice(devicePayload).enqueue(new Callback<FeedbackResponse>() {
            @Override
            public void onResponse(final Call<FeedbackResponse> call, final Response<FeedbackResponse> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The count and device ID are stored only after the server accepts the update, so
                // a failed update leaves the previous baseline for later fetch comparisons.
                storeLastEnabledSettingsCount(devicePayload);
                storeLastDeviceId(devicePayload.getDeviceId());
                deviceRepositoryCo.saveDevice(DeviceModel.Companion.fromLegacy(devicePayload));
                listener.onSuccess(devicePayload);
            }

            @Override
            public void onFailure(final Call<FeedbackResponse> call, final Throwable throwable) {
                if (!isAcceptableError(throwable)) logger.report("Error updating device", throwable);
                errorListener.onFailure(throwable);
            }
        });
    }

    @NonNull
    private static DeviceResponse getDeviceWithUpdatedAppVersion(@NonNull final DeviceResponse deviceResponse) {
        // Every field is carried over unchanged except the app version, which is replaced with
        // APP_VERSION.
        return deviceResponse.copy(deviceResponse.getType(),
                deviceResponse.getDeviceId(),
                deviceResponse.getNotificationTypes(),
                deviceResponse.getPrivacyLevel(),
                deviceResponse.getWhitelabelApp(),
                deviceResponse.getNotificationProvider(),
                APP_VERSION);
    }

    @Override
    public String getLastRegisteredDeviceId() {
        return sharedStorageUtils.getLastRegisteredDeviceId();
    }

    private void storeLastDeviceId(final String deviceId) {
        sharedStorageUtils.storeLastRegisteredDeviceId(deviceId);
    }

    /**
     * Checks if the error is considered as 'acceptable', meaning a crash report should not be generated for this error.
     *
     * @param throwable the error to check
     *
     * @return true if the error is acceptable, false otherwise
     */
    private boolean isAcceptableError(final Throwable throwable) {
        // Any other throwable counts as not acceptable, including the HttpException built from
        // non-2xx responses above, so it is always reported.
        if (!(throwable instanceof ApiError)) return false;

        final ApiError apiError = (ApiError) throwable;

        switch (apiError.getCode()) {
            case NO_CONNECTION:
            case SOCKET_TIMEOUT:
            case SERVER_DOWN:
                return true;
            default:
                return false;
        }
    }

    private void storeLastEnabledSettingsCount(final DeviceResponse deviceResponse) {
        final int enabledTypesCount = getEnabledSettingsCount(deviceResponse);
        sharedStorageUtils.storeLastEnabledSettingsCount(enabledTypesCount);
    }

    private void reportSettingsCountDiscrepancies(final DeviceResponse deviceResponse) {
        final int lastCount = sharedStorageUtils.getLastEnabledSettingsCount();
        final int enabledTypesCount = getEnabledSettingsCount(deviceResponse);

        // A stored value of -1 suppresses the report. For example, stored 3 and fetched 2 is
        // logged, stored -1 and fetched 2 is not, and stored 2 and fetched 2 is not.
        if (enabledTypesCount != lastCount && lastCount != -1) {
            logger.report("Device notifications settings: fetched " + enabledTypesCount + " enabled ones, but previously saved " + lastCount);
        }
    }

    private int getEnabledSettingsCount(final DeviceResponse deviceResponse) {
        int enabledCount = 0;

        for (Map.Entry<NotificationTypeResponse, Boolean> entry : deviceResponse.getNotificationTypes().entrySet()) {
            // The null check comes before unboxing, so a null value counts as disabled instead of
            // throwing. For example, {A: true, B: false, C: null} gives 1.
            if (entry.getValue() != null && entry.getValue()) enabledCount++;
        }

        return enabledCount;
    }
}
