/*
 * Builds the base publisher's producer factory from the access key, secret key, MQTT server
 * endpoint and first client id, and turns each queued message into a RocketMsg for the given
 * topic, tag and key.
 */
package com.valdanix.msg.pub.ons.mqtt;

import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.ons.OnsAbstractPublishServiceImpl;
import com.valdanix.msg.pub.ons.OnsConfig;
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
 * <b>declaration: 阿里云 Mqtt 协议发布实现服务类</b><br>
 */
@Scope("prototype")
@Service(OnsMqttPublishServiceImpl.BEAN_NAME)
public class OnsMqttPublishServiceImpl extends OnsAbstractPublishServiceImpl {

	public static final String BEAN_NAME = "OnsMqttPublishServiceImpl";

	private static Logger logger = LoggerFactory.getLogger(OnsMqttPublishServiceImpl.class);

	@Autowired
	private OnsConfig onsConfig;

	@Autowired
	private MqttConfig mqttConfig;

	@Override
	protected IFactory getFactory() {
		// Called once from the base class's init; the first client id configures the sending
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
		// Unlike the HTTP and TCP variants, each message also names a target client, read from the
		// second client id setting rather than the one the factory got.
		msg.setTargetClientId(mqttConfig.getClientId2());
		return msg;
	}

}
