/*
 * Publishes over ONS HTTP. The bean is prototype-scoped, so each getBean call gives a new instance
 * with its own queue and producer. Its factory is built from the access key, secret key and HTTP
 * address. Each message becomes a RocketMsg carrying the serialized message.
 */
package com.valdanix.sps.mps.ons.http;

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
 * 发布 - 通过ons http发送
 *
 */
@Scope("prototype")
@Service(OnsHttpPublishServiceImpl.BEAN_NAME)
public class OnsHttpPublishServiceImpl extends OnsAbstractPublishServiceImpl  {
    public static final String BEAN_NAME = "MpsOnsHttpPublishServiceImpl";
    private static Logger logger = LoggerFactory.getLogger(OnsHttpPublishServiceImpl.class);
    /**
     * 配置
     */
    @Autowired
    private OnsConfig onsConfig;

    @Autowired
    private HttpConfig httpConfig;

    @Override
    protected IFactory getFactory() {
        // Called once, from the parent's init, to create this instance's producer.
        return RocketMQUtil.createOnsHttpFactory(onsConfig.getAccessKey(), onsConfig.getSecretKey(),
                httpConfig.getHttpAddr());
    }

    @Override
    protected RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key) {
        // The topic passed in is the routing key chosen upstream.
        RocketMsg msg = new RocketMsg(topic);
        msg.setTags(tag);
        msg.setKeys(key);
        // The body is the message converted to a string by Util.pojo2String.
        msg.setContent(Util.pojo2String(iMsg));
        return msg;
    }


}
