/*
 * Registers this device's push key with the server, sending the installation id and platform name
 * through the shared client's Retrofit service.
 */
package com.norteno.perch.network;

import com.norteno.perch.util.InstallationId;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.io.IOException;

/**
 * Device Registration logic to communicate with the server.
*/

public class DeviceRegistrar {
    public static void registerDevice(String key) throws PerchClient.ServerErrorException, IOException {
        PerchClient client = PerchClient.getInstance();
        // Runs synchronously, so it cannot be called on the main thread. A non-2xx reply becomes
        // ServerErrorException, and network failures become IOException.
        PerchClient.checkResponse(client.getService(DeviceApi.class).saveDevice(key, InstallationId.getOrCreateInstallId(client.getContext()), "ANDROID").execute());
    }

    private interface DeviceApi {
        /**
         * The path is resolved against the Retrofit base URL, which ends in dir/.
         */
        @POST("v2.1/device/save")
        Call<Object> saveDevice(@Query("registrationId") String key, @Query("deviceId") String installId, @Query("platform") String platform);
    }
}
