/*
 * Message publishing through a RocketMQ-style producer, decoupled from callers by a bounded queue:
 * publish() only enqueues a message with its topic, and run(), meant for its own thread, drains
 * the queue and sends each one synchronously. init() must run first, since run() sends through the
 * producer it builds from the subclass's factory, with the producer id from onsConfig. Subclasses
 * supply the factory and the conversion of a message into a RocketMsg.
 */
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

public abstract class OnsAbstractPublishServiceImpl implements IPublishService {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private OnsConfig onsConfig;
	private IProducer producer;
	/**
	 * Holds pairs of message and topic; filled by any thread calling publish and emptied by the
	 * single thread running run.
	 */
	private BlockingQueue<Entry<IMsg, String>> dealQueueWorker = new ArrayBlockingQueue<Entry<IMsg, String>>(1048576);

	@PostConstruct
	public void init() {
		IFactory factory = getFactory();
		// The producer id is read from onsConfig whenever the factory calls getProducerId, not
		// captured at this point.
		producer = factory.createProducer(new IProducerConfig() {

			@Override
			public String getProducerId() {

				return onsConfig.getProducerId();
			}
		});
		logger.info("init completed");
	}

	protected abstract IFactory getFactory();

	@Override
	public void publish(IMsg iMsg, String topic) {
		logger.info("put to publish queue start");
		try {
			// Blocks while the queue holds 1048576 messages; if interrupted, the message is
			// dropped, logged, and the caller's interrupt status kept.
			dealQueueWorker.put(new SimpleImmutableEntry<IMsg, String>(iMsg, topic));
		} catch (InterruptedException e) {
			logger.error(e.toString(), e);
			Thread.currentThread().interrupt();
		}
		logger.info("put to publish queue end");
	}

	@Override
	public void run() {
		while (true) {
			logger.info("publish remaining capacity start[{}]", dealQueueWorker.remainingCapacity());
			try {
				// The timed poll wakes the loop every 3 seconds while idle, so the capacity is
				// logged even when nothing arrives.
				Entry<IMsg, String> entry = dealQueueWorker.poll(3, TimeUnit.SECONDS);
				if (entry == null) {
					continue;
				}
				IMsg iMsg = entry.getKey();
				// Device type and id are joined with no separator, e.g. "vehic" and "42" give the
				// key "vehic42".
				String key = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
				// The topic argument of publish() is carried in the queue; every message goes to it
				// with the fixed tag "tags".
				RocketMsg rocketMsg = getRocketMsg(iMsg, entry.getValue(), "tags", key);
				// This blocks until the send returns; a failure is caught below and the message is
				// not retried.
				producer.syncSend(rocketMsg);

				logger.info("publish end: key[{}]", key);
			} catch (InterruptedException e) {
				// Interrupted by the owner of this thread when the program stops.
				return;
			} catch (Throwable e) {
				// Any other Throwable, Errors included, is only logged, so one bad message never
				// stops the publishing thread.
				logger.error(e.getMessage(), e);
			}
			logger.info("publish remaining capacity end[{}]", dealQueueWorker.remainingCapacity());
		}
	}

	protected abstract RocketMsg getRocketMsg(IMsg iMsg, String topic, String tags, String key);

}
