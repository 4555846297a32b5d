package com.valdanix.dms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's device manage service, which cannot be had here: one
 * {@link LineDeviceManageService} per connect string, listening on the host:port it names.
 */
public final class DMS {

    private static final Map<String, IDeviceManageService> SERVICES = new ConcurrentHashMap<>();

    private DMS() {
    }

    public static IDeviceManageService getService(String connectString) {
        return SERVICES.computeIfAbsent(connectString, LineDeviceManageService::new);
    }
}
