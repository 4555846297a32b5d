package com.valdanix.dms;

import com.valdanix.Callback;
import com.valdanix.das.msg.IMsg;

import java.util.List;

/**
 * Stand-in for the maker's device manage service client, which cannot be had here; holds only what
 * the code calls.
 */
public interface IDeviceManageService {

    /**
     * Delivers every device message of the given types to the callback; null means all types.
     */
    void subscribeMsgByDeviceTypes(Callback<IMsg> callback, List<String> deviceTypes);

    /**
     * The owner bound to a device key (device type followed by device id), or null.
     */
    String getOwnerIdByDeviceId(String deviceId);
}
