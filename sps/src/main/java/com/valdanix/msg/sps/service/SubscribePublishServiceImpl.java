/*
 * Subscribes to device messages through the device management service and republishes GPS location
 * messages over MQTT, each to a destination for its owner. At startup, init builds a single
 * producer from MqConfig and then registers this bean as the callback. onSuccess looks up the
 * device's owner, maps the message to a business type and publishes the serialized message to
 * businessType_ownerId. Messages with no owner or no business type are dropped after a debug log.
 * Send failures are logged rather than rethrown.
 */
package com.valdanix.msg.sps.service;

import com.valdanix.Callback;
import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.msg.sps.config.MqConfig;
import com.valdanix.msg.sps.config.MsgSpsConfig;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.IProducer;
import com.valdanix.util.rocketmq.IProducerConfig;
import com.valdanix.util.rocketmq.RocketMQUtil;
import com.valdanix.util.rocketmq.Util;
import com.valdanix.util.rocketmq.msg.RocketMsg;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribePublishServiceImpl implements Callback<IMsg> {
    private static Logger logger = LoggerFactory.getLogger(SubscribePublishServiceImpl.class);

    @Autowired
    private MsgSpsConfig msgSpsConfig;
    @Autowired
    private MqConfig mqConfig;
    private IDeviceManageService dms;
    private IProducer producer;
    
    @PostConstruct
    private void init() {
        // One factory and producer serve every published message.
        producer = getProducer();
        dms = msgSpsConfig.getDms();
        dms.subscribeMsgByDeviceTypes(this, null);
    }

    @Override
    public void onFailure(Throwable t) {
        logger.error(t.toString(), t);
    }

    @Override
    public void onSuccess(IMsg iMsg) {
        logger.info("onSuccess:{}", iMsg.toString());
        String sourceDeviceType = iMsg.getSourceDeviceType();
        String sourceDeviceId = iMsg.getSourceDeviceId();

        String msgCode = iMsg.getMsgCode();
        // The owner lookup key joins type and id with no separator, so type vehic and id 123
        // become vehic123.
        String ownerId = dms.getOwnerIdByDeviceId(sourceDeviceType + sourceDeviceId);
        if (StringUtils.isBlank(ownerId)) {
            logger.debug("no owner for device[{}]", sourceDeviceType + sourceDeviceId);
            return;
        }
        String businessType = getBusinessType(sourceDeviceType, msgCode);
        if (StringUtils.isBlank(businessType)) {
            logger.debug("msg has no matched businessType will not publish");
            return;
        }
        // For example, an ET100 message with code 22 whose owner is u1 goes to vehicleGps_u1.
        final String destination = businessType + "_" + ownerId;
        logger.debug("will publish msg to destination[{}]", destination);
        publish(iMsg, destination, "TAGS_mqtt", "KEYS_mqtt");
    }

    /**
     * A null result means the message has no business type, and onSuccess then drops it.
     */
    private String getBusinessType(String sourceDeviceType, String msgCode) {
        boolean isVehicleGps = isVehicleGps(sourceDeviceType, msgCode);
        if (isVehicleGps) {
            return "vehicleGps";
        }
        return null;
    }

    /**
     * Only vehic with code 33 and ET100 with code 22 count as GPS data, compared
     * case-insensitively; other device types log a warning and give false.
     */
    private boolean isVehicleGps(String sourceDeviceType, String msgCode) {
        boolean isGpsData = false;
        if ("vehic".equalsIgnoreCase(sourceDeviceType)) {// 终端
            if ("33".equalsIgnoreCase(msgCode)) {// GPS定位数据
                isGpsData = true;
            }
        } else if ("ET100".equalsIgnoreCase(sourceDeviceType)) {// ET100
            // A non-numeric ET100 code throws NumberFormatException out of onSuccess before any
            // publish; the parsed value is discarded.
            Short.parseShort(msgCode);
            if ("22".equalsIgnoreCase(msgCode)) {// GPS定位数据
                isGpsData = true;
            }
        } else {
            logger.warn("will not process for sourceDeviceType[{}] msgCode[{}]", sourceDeviceType, msgCode);
        }
        return isGpsData;
    }

    private void publish(IMsg iMsg, String topic, String tag, String key) {
        RocketMsg msg = new RocketMsg(topic);
        msg.setContent(Util.pojo2String(iMsg));
        msg.setTags(tag);
        msg.setKeys(key);
        // The factory connects as clientId1, but messages are addressed to clientId2.
        msg.setTargetClientId(mqConfig.getClientId2());
        try {
            producer.syncSend(msg);
        } catch (Exception e) {
            logger.error("publish exception " + e.toString(), e);
        }
    }

    private IProducer getProducer() {
        IFactory factory = getFactory();
        // 具体业务中，使用相同ProcuerID来初始化Producer
        return factory.createProducer(new IProducerConfig() {
                    @Override
                    public String getProducerId() {
                        return mqConfig.getProducerId();
                    }
                });
    }

    private IFactory getFactory() {
        return RocketMQUtil.createOnsMqttFactory(mqConfig.getAccessKey(), mqConfig.getSecretKey(), mqConfig.getServerEndpoint(), mqConfig.getClientId1());
    }
}
