/*
 * Publishes over ONS MQTT, one prototype instance per getBean call, each with its own queue and
 * producer. The producer's factory takes the access key, secret key, server endpoint and the first
 * client id. Each RocketMsg carries the serialized message and is addressed to the second client
 * id.
 */
package com.valdanix.sps.mps.ons.mqtt;

import com.valdanix.das.msg.IMsg;
import com.valdanix.sps.mps.ons.OnsAbstractPublishServiceImpl;
import com.valdanix.sps.mps.ons.OnsConfig;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.RocketMQUtil;
import com.valdanix.util.rocketmq.Util;
import com.valdanix.util.rocketmq.msg.RocketMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * 发布 - 通过ons mqtt发送
 *
 */
@Scope("prototype")
@Service(OnsMqttPublishServiceImpl.BEAN_NAME)
public class OnsMqttPublishServiceImpl extends OnsAbstractPublishServiceImpl {
    public static final String BEAN_NAME = "MpsOnsMqttPublishServiceImpl";
    private static Logger logger = LoggerFactory.getLogger(OnsMqttPublishServiceImpl.class);
    /**
     * 配置
     */
    @Autowired
    private OnsConfig onsConfig;

    @Autowired
    private MqttConfig mqttConfig;

    @Override
    protected IFactory getFactory() {
        // Called once, from the parent's init. The first client id identifies this side of the
        // connection.
        return RocketMQUtil.createOnsMqttFactory(onsConfig.getAccessKey(), onsConfig.getSecretKey(),
                mqttConfig.getServerEndpoint(), mqttConfig.getClientId1());
    }

    @Override
    protected RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key) {
        RocketMsg msg = new RocketMsg(topic);
        msg.setTags(tag);
        msg.setKeys(key);
        msg.setContent(Util.pojo2String(iMsg));
        // Every message gets the same target client id, read from the second configured client id.
        msg.setTargetClientId(mqttConfig.getClientId2());
        return msg;
    }
}
