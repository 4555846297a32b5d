/*
 * Holds the MQTT server endpoint and two client ids, all injected from ons.mqtt properties when
 * Spring builds this configuration bean. Read-only getters expose them, and nothing here checks
 * that a value is set.
 */
package com.valdanix.msg.pub.ons.mqtt;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqttConfig {
    /**
     * mqttHost
     */
    @Value("${ons.mqtt.serverEndpoint}")
    private String serverEndpoint;
    /**
     * clientId1
     */
    @Value("${ons.mqtt.clientId1}")
    private String clientId1;
    /**
     * clientId2
     */
    @Value("${ons.mqtt.clientId2}")
    private String clientId2;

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
