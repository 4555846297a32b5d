/*
 * Builds the device management service from the ZooKeeper connect string once, after property
 * injection, and exposes it to other beans.
 */
package com.valdanix.msg.sps.config;

import com.valdanix.dms.DMS;
import com.valdanix.dms.IDeviceManageService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MsgSpsConfig {

    @Value("${zookeeper.connectString}")
    private String zkConnectString;
    private IDeviceManageService dms;
    
    @PostConstruct
    public void init() {
        dms = DMS.getService(zkConnectString);
    }

    public IDeviceManageService getDms() {
        return dms;
    }
}
