package com.valdanix.sps.mps.ons;

import com.valdanix.das.msg.IMsg;
import com.valdanix.sps.mps.IPublishService;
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
 * 发布 - 经队列异步发送到ons
 *
 */
public abstract class OnsAbstractPublishServiceImpl implements IPublishService {
    /**
     * getClass() gives each subclass its own logger name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private OnsConfig onsConfig;



    /**
     * 生产者
     */
    private IProducer producer;

    /**
     * 队列大小
     */
    private static final int QUEUE_SIZE = 1024 * 1024;

    /**
     * 队列: each message with its routing key
     */
    private BlockingQueue<Entry<IMsg, String>> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);

    /**
     * 初始化
     */
    @PostConstruct
    public void init() {
        // Called during @PostConstruct, after field injection, so subclass config fields are
        // already set.
        IFactory factory = getFactory();
        producer = factory.createProducer(new IProducerConfig() {

            @Override
            public String getProducerId() {
                return onsConfig.getProducerId();
            }
        });
        logger.info("init completed");
    }

    /**
     * @return 工厂
     */
    protected abstract IFactory getFactory();

    /**
     * 直接保存到队列中
     *
     * @param iMsg
     * @param routingKey
     */
    @Override
    public void publish(IMsg iMsg, String routingKey) {
        logger.info("put to publish queue start");
        try {
            // put() blocks the caller when 1024*1024 messages are queued, which slows
            // MsgProvider's sender thread; on interrupt the message is dropped and the caller's
            // interrupt status kept.
            queue.put(new SimpleImmutableEntry<>(iMsg, routingKey));
        }
        catch (InterruptedException e) {
            logger.error("put to publish queue error:{}", e.getMessage());
            Thread.currentThread().interrupt();
        }
        logger.info("put to publish queue end");
    }

    /**
     * 发布
     */
    @Override
    public void run() {

        // noinspection InfiniteLoopStatement
        while (true) {
            try {
                // Poll timeout and sleep keep this idle loop from spinning.
                Entry<IMsg, String> entry = queue.poll(3, TimeUnit.SECONDS);
                if (entry == null) {
                    Thread.sleep(100);
                    continue;
                }
                IMsg iMsg = entry.getKey();

                String key = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();

                // The topic is the routing key, the tag always the literal "tags"; the key is
                // device type plus device id.
                RocketMsg rocketMsg = getRocketMsg(iMsg, entry.getValue(), "tags", key);

                // Sends one message at a time and waits; Throwable is caught so a send error never
                // ends the thread.
                producer.syncSend(rocketMsg);

                logger.info("publish end: key[{}]", key);

            }
            catch (InterruptedException e) {
                // Interrupted by MsgProvider's destroy when the program stops.
                return;
            }
            catch (Throwable e) {
                logger.error("run error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * ons消息
     *
     * @param iMsg
     * @param topic
     * @param tag
     * @param key
     * @return message
     */
    protected abstract RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key) ;

}
