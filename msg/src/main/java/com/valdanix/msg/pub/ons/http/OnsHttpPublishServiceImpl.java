/*
 * Builds the base publisher's producer factory from the access key, secret key and HTTP address,
 * and turns each queued message into a RocketMsg for the topic, tag and key that the base class's
 * run loop passes in.
 */
package com.valdanix.msg.pub.ons.http;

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
 * <b>declaration: 阿里云 http 协议 发布实现服务类</b><br>
 */
@Scope("prototype")
@Service(OnsHttpPublishServiceImpl.BEAN_NAME)
public class OnsHttpPublishServiceImpl extends OnsAbstractPublishServiceImpl {

	public static final String BEAN_NAME = "OnsHttpPublishServiceImpl";

	private static Logger logger = LoggerFactory.getLogger(OnsHttpPublishServiceImpl.class);

	@Autowired
	private OnsConfig onsConfig;

	@Autowired
	private HttpConfig httpConfig;

	@Override
	protected IFactory getFactory() {
		// Called once from the base class's init, before its run loop starts; the factory returned
		// here builds the one producer this instance sends through.
		return RocketMQUtil.createOnsHttpFactory(onsConfig.getAccessKey(), onsConfig.getSecretKey(),
				httpConfig.getHttpAddr());
	}

	@Override
	protected RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key) {
		// The topic is the one given to publish, so each message goes to the topic its caller
		// chose.
		RocketMsg msg = new RocketMsg(topic);
		msg.setTags(tag);
		msg.setKeys(key);
		msg.setContent(Util.pojo2String(iMsg));
		return msg;
	}

}
