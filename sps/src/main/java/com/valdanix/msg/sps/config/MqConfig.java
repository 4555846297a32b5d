/*
 * Binds the ons.* properties to read-only getters used when publishing. The access key, secret
 * key, MQTT endpoint and clientId1 build the MQTT factory, and producerId configures its producer.
 * clientId2 is set as the target of every published message.
 */
package com.valdanix.msg.sps.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqConfig {

    @Value("${ons.accessKey}")
    private String accessKey;
    @Value("${ons.secretKey}")
    private String secretKey;
    @Value("${ons.producerId}")
    private String producerId;
    @Value("${ons.mqtt.serverEndpoint}")
    private String serverEndpoint;
    /**
     * clientId1 names this connection to the factory, while clientId2 is only used as each
     * message's target.
     */
    @Value("${ons.mqtt.clientId1}")
    private String clientId1;
    @Value("${ons.mqtt.clientId2}")
    private String clientId2;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getProducerId() {
        return producerId;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getClientId1() {
        return clientId1;
    }
    
    public String getClientId2() {
        return clientId2;
    }

}
