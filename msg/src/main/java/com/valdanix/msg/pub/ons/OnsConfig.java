/*
 * Holds the ONS settings taken from the ons.accessKey, ons.secretKey, ons.producerId and
 * ons.publishServiceBeanName properties and returns each one through a plain getter. None of the
 * placeholders names a default value.
 */
package com.valdanix.msg.pub.ons;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OnsConfig {

    @Value("${ons.accessKey}")
    private String accessKey;
    @Value("${ons.secretKey}")
    private String secretKey;
    @Value("${ons.producerId}")
    private String producerId;
    /**
     * Bean name of the IPublishService implementation to create, e.g. OnsTcpPublishServiceImpl.
     */
    @Value("${ons.publishServiceBeanName}")
    private String publishServiceBeanName;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getProducerId() {
        return producerId;
    }

    public String getPublishServiceBeanName() {
        return publishServiceBeanName;
    }
}
