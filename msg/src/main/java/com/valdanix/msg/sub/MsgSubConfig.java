/*
 * Builds a device-management service from the ZooKeeper connection string once, after property
 * injection, and hands that one instance out through getDms. The field stays null until init runs.
 */
package com.valdanix.msg.sub;

import com.valdanix.dms.DMS;
import com.valdanix.dms.IDeviceManageService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MsgSubConfig {

    @Value("${zookeeper.connectString}")
    private String zkConnectString;

    private IDeviceManageService dms;

    @PostConstruct
    public void init() {

        // DMS.getService is called once per bean here, with the injected connect string.
        dms = DMS.getService(zkConnectString);

    }

    public IDeviceManageService getDms() {
        return dms;
    }
}
