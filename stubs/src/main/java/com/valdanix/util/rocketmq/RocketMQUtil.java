package com.valdanix.util.rocketmq;

import com.valdanix.util.rocketmq.msg.RocketMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's ONS client, whose broker cannot be had here: each producer's syncSend
 * logs one line with the protocol, address, producer id and everything the message carries.
 */
public final class RocketMQUtil {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQUtil.class);

    private RocketMQUtil() {
    }

    public static IFactory createOnsHttpFactory(String accessKey, String secretKey, String httpAddr) {
        return config -> msg -> log("http", httpAddr, config, msg);
    }

    public static IFactory createOnsMqttFactory(String accessKey, String secretKey, String serverEndpoint,
            String clientId) {
        return config -> msg -> log("mqtt", serverEndpoint + " clientId[" + clientId + "]", config, msg);
    }

    public static IFactory createOnsTcpFactory(String accessKey, String secretKey, String tcpAddr) {
        return config -> msg -> log("tcp", tcpAddr, config, msg);
    }

    private static void log(String protocol, String addr, IProducerConfig config, RocketMsg msg) {
        logger.info("syncSend protocol[{}] addr[{}] producerId[{}] topic[{}] tags[{}] keys[{}] targetClientId[{}] content[{}]",
                protocol, addr, config.getProducerId(), msg.getTopic(), msg.getTags(), msg.getKeys(),
                msg.getTargetClientId(), msg.getContent());
    }
}
