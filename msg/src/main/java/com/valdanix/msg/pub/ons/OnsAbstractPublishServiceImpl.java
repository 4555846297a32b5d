package com.valdanix.msg.pub.ons;

import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.IPublishService;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.IProducer;
import com.valdanix.util.rocketmq.IProducerConfig;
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

/**
 * Each instance owns its own producer and bounded queue and drains it on whichever thread runs it,
 * so subclasses must be prototype beans or instances would share one queue.
 */
public abstract class OnsAbstractPublishServiceImpl implements IPublishService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private OnsConfig onsConfig;

	private IProducer producer;

	private static final int QUEUE_SIZE = 1024 * 1024;

	/**
	 * 消息队列: each message with the topic handed to publish
	 */
	private BlockingQueue<Entry<IMsg, String>> queue = new ArrayBlockingQueue<Entry<IMsg, String>>(QUEUE_SIZE);

	@PostConstruct
	public void init() {
		IFactory factory = getFactory();
		// 构建 producer
		producer = factory.createProducer(new IProducerConfig() {

			@Override
			public String getProducerId() {
				return onsConfig.getProducerId();
			}
		});
		logger.info("init completed");
	}

	protected abstract IFactory getFactory();

	/**
	 * 消息发布接口实现
	 */
	@Override
	public void publish(IMsg iMsg, String topic) {
		logger.info("put to publish queue start");
		try {
			// put blocks the caller while all 1048576 slots are full; on interrupt the message is
			// dropped, logged, and the caller's interrupt status kept.
			queue.put(new SimpleImmutableEntry<IMsg, String>(iMsg, topic));
		} catch (InterruptedException e) {
			logger.error("put to publish queue error:{}", e.getMessage());
			Thread.currentThread().interrupt();
		}
		logger.info("put to publish queue end");
	}

	@Override
	public void run() {
		while (true) {
			logger.info("run start: remaining capacity[{}]", queue.remainingCapacity());
			try {
				// The 3 second timeout lets the loop come back and log capacity while idle; a null
				// result just restarts the loop.
				Entry<IMsg, String> entry = queue.poll(3, TimeUnit.SECONDS);

				if (entry == null)
					continue;
				IMsg iMsg = entry.getKey();

				// The message key is device type followed by device id, the same string used to
				// pick this publisher.
				String key = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
				// The topic passed to publish and the fixed tag "tags" go to the subclass.
				RocketMsg rocketMsg = getRocketMsg(iMsg, entry.getValue(), "tags",key );
				producer.syncSend(rocketMsg);
				logger.info("publish end: key[{}]",key);
			} catch (InterruptedException e) {
				// Interrupted by the owner of this thread when the program stops.
				return;
			} catch (Throwable e) {
				logger.error("run error: " + e.getMessage(), e);
			}
			logger.info("run end: remaining capacity[{}]", queue.remainingCapacity());
		}
	}

	protected abstract RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key);

}
