/*
 * Sends messages to RocketMQ over ONS TCP from a background loop owned by each instance. init
 * builds a factory from the access key, secret key and TCP address, then creates a producer under
 * the configured producer id. The public publish only queues the message and topic as a pair; run
 * drains the queue and passes each entry to the private publish, which sends synchronously. Each
 * instance owns its queue and producer, so while one thread runs run, the messages given to an
 * instance are sent in the order they were queued.
 */
package com.valdanix.msg.pub.ons.tcp;

import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.IPublishService;
import com.valdanix.msg.pub.ons.OnsConfig;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.IProducer;
import com.valdanix.util.rocketmq.IProducerConfig;
import com.valdanix.util.rocketmq.RocketMQUtil;
import com.valdanix.util.rocketmq.Util;
import com.valdanix.util.rocketmq.msg.RocketMsg;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map.Entry;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service(OnsTcpPublishServiceMpImpl.BEAN_NAME)
public class OnsTcpPublishServiceMpImpl implements IPublishService, Runnable {

	public static final String BEAN_NAME = "OnsTcpPublishServiceMpImpl";
	
    private static Logger logger = LoggerFactory.getLogger(OnsTcpPublishServiceMpImpl.class);

    // Producer 配置
    @Autowired
    private OnsConfig onsConfig;

    @Autowired
    private TcpConfig tcpConfig;

    // 消息发送对象
    private IProducer producer;

    /**
     * Holds up to 1,048,576 messages, each with its topic; when full, put blocks the caller instead
     * of dropping.
     */
    private BlockingQueue<Entry<IMsg, String>> dealQueueWorker = new ArrayBlockingQueue<Entry<IMsg, String>>(1024 * 1024);
    
    /**
     * Spring runs this after both configs are injected, and getBean returns only afterwards, so
     * producer is set before ProducerHandler starts run on a thread.
     */
    @PostConstruct
    public void init() {
    	
    	// Factory 配置类
		IFactory factory = RocketMQUtil.createOnsTcpFactory(
		        onsConfig.getAccessKey(), 
		        onsConfig.getSecretKey(), 
		        tcpConfig.getTcpAddr());
		
		// 创建消息发送对象，需要一个IProducerConfig
		producer = factory.createProducer(new IProducerConfig() {
            @Override
            public String getProducerId() {
                return onsConfig.getProducerId();
            }
        });
		
		logger.info("init complete");
    }

	/**
	 * Only enqueues the message with its topic; run later sends it to that topic.
	 */
	@Override
	public void publish(IMsg iMsg, String topic) {
        try {
        	// On interrupt the message is lost and the interrupt flag is restored.
        	dealQueueWorker.put(new SimpleImmutableEntry<IMsg, String>(iMsg, topic));
        } catch (InterruptedException e) {
        	e.printStackTrace();
        	Thread.currentThread().interrupt();
        }
	}
	
	/**
	 * A failed syncSend is only logged and the message is not requeued; the "publish end" line is
	 * logged whether or not the send succeeded.
	 */
	private void publish(IMsg iMsg, String topic, String tag, String key) {
    	// 创建消息：Topic，Tag，Key，消息体
		RocketMsg msg = new RocketMsg(topic);
		msg.setTags(tag);
		msg.setKeys(key);
		msg.setContent(Util.pojo2String(iMsg));
		
        try {
            producer.syncSend(msg);
        } catch (Exception e) {
            logger.error("publish exception " + e.toString(), e);
        }
        logger.info("publish end: key[{}]", key);
	}
	
	@Override
    public void run() {
		// Runs until interrupted; the 10-second poll timeout only lets an empty queue loop again.
		while (true) {
            try {
                // An interrupt during this wait throws InterruptedException, which is handled
                // below.
                Entry<IMsg, String> entry = dealQueueWorker.poll(10L, TimeUnit.SECONDS);
                if (entry != null) {
                	IMsg iMsg = entry.getKey();
                	String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
                	// For example, a message from type "ET100" with id "7" is sent with tag
                	// "tag_tcp" and key "ET1007".
                	publish(iMsg, entry.getValue(), "tag_tcp", deviceId);
                }
            } catch (InterruptedException e) {
                // Returning ends this worker's thread, and it is the only way the loop stops.
                return;
            } catch (Throwable e) {
                // Any other error is logged and the loop continues with the next entry, so one bad
                // message does not stop the worker.
                logger.error(e.getMessage(), e);
            }
        }
    }

}
