/*
 * Supplies the ons.tcp.addr property through getTcpAddr. Its placeholder names no default value.
 */
package com.valdanix.msg.pub.ons.tcp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TcpConfig {
    /**
     * tcp服务地址
     */
    @Value("${ons.tcp.addr}")
    private String tcpAddr;

    public String getTcpAddr() {
        return tcpAddr;
    }
}
