package com.norteno.perch.network;

import h.p.k;
import h.p.p;

import java.io.IOException;

/**
 * Device Registration logic to communicate with the server.
*/

public class DeviceRegistrar {
    public static void registerDevice(String key) throws PerchClient.ServerErrorException, IOException {
        PerchClient client = PerchClient.getInstance();
        // The reply goes through checkResponse, so a rejected registration raises
        // ServerErrorException. The install id is created the first time it is needed.
        PerchClient.checkResponse(client.getService(DeviceApi.class).saveDevice(key, com.norteno.perch.util.InstallationId.getOrCreateInstallId(client.getContext()), "ANDROID").d());
    }

    private interface DeviceApi {
        /**
         * The path is relative to baseUrl plus "dir/".
         */
        @k("v2.1/device/save")
        h.b_2<Object> saveDevice(@p("registrationId") String key, @p("deviceId") String installId, @p("platform") String platform);
    }
}
