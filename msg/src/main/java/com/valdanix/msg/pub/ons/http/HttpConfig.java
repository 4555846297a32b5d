/*
 * Holds the HTTP service address, injected from the ons.http.addr property, and returns it through
 * a getter.
 */
package com.valdanix.msg.pub.ons.http;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpConfig {
    /**
     * http服务地址
     */
    @Value("${ons.http.addr}")
    private String httpAddr;

    public String getHttpAddr() {
        return httpAddr;
    }
}
