/*
 * Buffers incoming messages in a static bounded queue and drains them on one sender thread. For
 * each message the sender looks up the owner of the source device and picks a business type
 * (vehicle or person GPS). It builds a routing key of type, underscore and owner, then hands the
 * message to one of two publish services. init starts the sender and fetches the publish-service
 * bean twice by its configured name, running each on its own thread. destroy cancels the sender
 * and interrupts those threads. A message with no owner or no business type is dropped with a
 * warning.
 */
package com.valdanix.sps.mps;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.sps.mps.ons.OnsConfig;
import com.valdanix.sps.mps.util.MyThreadFactory;
import com.valdanix.sps.mps.util.NameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * 消息处理器：解析出hash的key并put到队列中，后续轮询处理
 */
@Service(MsgProvider.BEAN_NAME)
public class MsgProvider implements BeanFactoryAware {
    public static final String BEAN_NAME = "MpsMsgProvider";
    private static Logger logger = LoggerFactory.getLogger(MsgProvider.class);
    /**
     * 内存队列大小
     */
    private static final int QUEUE_SIZE = 100000;
    /**
     * 队列
     */
    private static BlockingQueue<IMsg> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
    /**
     * 线程池仅一个线程: 发送线程
     */
    private static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Supplies the bean name of the publish service created in init.
     */
    @Autowired
    private OnsConfig onsConfig;

    /**
     * 线程池仅PUBLISH_SERVICE_NUMBER个线程：发布线程
     */
    private List<IPublishService> publishServiceList = new ArrayList<>();

    /**
     * Kept so destroy can interrupt every publish thread started in init.
     */
    private List<Thread> publishThreadList = new ArrayList<>();

    /**
     * Handle of the sender task, cancelled in destroy.
     */
    private Future<?> msgSender;

    /**
     * beanFactory
     */
    private BeanFactory beanFactory;

    /**
     * 发布线程数量
     */
    private static final int PUBLISH_SERVICE_NUMBER = 2;

    @Autowired
    private MsgPubConfig msgPubConfig;

    private IDeviceManageService dms;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Spring calls this before the PostConstruct init, so the factory is ready when init looks
        // up the publish services.
        this.beanFactory = beanFactory;
    }

    /**
     * 初始化
     */
    @PostConstruct
    public void init() {
        // 消息发送线程
        msgSender = EXECUTOR.submit(new MsgSender());

        dms = msgPubConfig.getDms();

        // 发布业务线程
        String publishServiceBeanName = onsConfig.getPublishServiceBeanName();
        IPublishService publishService = null;
        MyThreadFactory threadFactory = new MyThreadFactory("PubServ");
        for (int i = 0; i < PUBLISH_SERVICE_NUMBER; i++) {
            // Each service is fetched with getBean, and the list order is the index later chosen
            // in publish. If the bean is a singleton, both entries hold the same instance run on
            // two threads.
            publishService = (IPublishService) beanFactory.getBean(publishServiceBeanName);
            publishServiceList.add(publishService);
            // 执行线程
            Thread publishThread = threadFactory.newThread(publishService);
            publishThreadList.add(publishThread);
            publishThread.start();
        }
        // Threads started here are stopped by destroy.
        logger.info("initPublishService [{}] threads of publish service[{}] ",
                PUBLISH_SERVICE_NUMBER, publishServiceBeanName);
    }

    /**
     * Stops the sender, leaving the shared executor to the next provider, and the publish threads.
     */
    @PreDestroy
    public void destroy() {
        // cancel(true) interrupts the sender thread, so its blocked poll or sleep throws
        // InterruptedException and run returns.
        msgSender.cancel(true);
        // Each publish service's run loop returns when its blocked poll or sleep is interrupted.
        publishThreadList.forEach(Thread::interrupt);
    }

    /**
     * 解析并put到队列中: 需要快速执行
     * @param iMsg
     */
    public void putToQueue(IMsg iMsg) {
        logger.info("put to msg queue start");
        try {
            // add never blocks. Once 100000 messages are waiting it throws IllegalStateException,
            // which is logged, and that message is lost.
            queue.add(iMsg);
        }
        catch (Exception e) {
            logger.error("put to msg queue error:{}", e.getMessage());
        }
        logger.info("put to msg queue end");
    }

    /**
     * 消息发送者
     *
     */
    private class MsgSender implements Runnable {
        private Logger logger = LoggerFactory.getLogger(MsgProvider.class);

        @Override
        public void run() {
            // noinspection InfiniteLoopStatement
            while (true) {
                try {
                    // Waits up to 3 seconds for a message. On timeout the loop sleeps 100 ms and
                    // polls again.
                    IMsg iMsg = queue.poll(3, TimeUnit.SECONDS);
                    if (iMsg != null) {
                        process(iMsg);
                    }
                    else {
                        Thread.sleep(100);
                    }
                }
                catch (InterruptedException e) {
                    // Cancelled by destroy when the program stops.
                    return;
                }
                catch (Exception e) {
                    // Any other failure in process is logged, and the loop goes on with the next
                    // message.
                    logger.error("run error: " + e.getMessage(), e);
                }
            }
        }

        /**
         * 处理
         * 
         * @param iMsg
         */
        private void process(IMsg iMsg) {
            logger.info("process start");

            // 消息来源设备类型
            String sourceDeviceType = iMsg.getSourceDeviceType();

            // 消息来源设备编号
            String sourceDeviceId = iMsg.getSourceDeviceId();

            // 消息码
            String msgCode = iMsg.getMsgCode();

            // The timing logged below covers the owner lookup and the business-type check.
            long beginTime = System.currentTimeMillis();

            // 设备所属者
            String ownerId = dms.getOwnerIdByDeviceId(sourceDeviceType + sourceDeviceId);

            // A blank or null owner ends processing, so nothing is published for devices without
            // an owner.
            if (StringUtils.isBlank(ownerId)) {
                logger.warn("no owner for device[{}]", sourceDeviceType + sourceDeviceId);
                return;
            }

            // 业务类型：人，车
            String businessType = getBusinessType(iMsg);
            // A null type means neither GPS check matched, so the message is dropped.
            if (StringUtils.isBlank(businessType)) {
                logger.warn("msg has no matched businessType will not process");
                return;
            }
            
            // 路由键
            String routingKey = businessType + "_" + ownerId;
            
            // The routing key reads like "vehicleGps_" plus the owner id.
            long endTime = System.currentTimeMillis();

            logger.info("load owner cost time[{}]", endTime - beginTime);

            // Example: type vehic, code 33 and owner 42 give the routing key vehicleGps_42.
            publish(iMsg, routingKey);

            logger.info("process end");
        }

        /**
         * @param iMsg
         * @return 业务类型
         */
        private String getBusinessType(IMsg iMsg) {
            // The vehicle check runs first, so a message matching both checks is classed as
            // vehicleGps.
            boolean isVehicleGps = isVehicleGps(iMsg.getSourceDeviceType(), iMsg.getMsgCode());
            if (isVehicleGps) {
                return "vehicleGps";
            }
            boolean isPersonGps = isPersonGps(iMsg);
            if(isPersonGps) {
                return "personGps";
            }
            return null;
        }

        /**
         * 是否人员定位
         *
         * @param iMsg
         * @return
         */
        private boolean isPersonGps(IMsg iMsg) {
            boolean isGpsData = false;
            // The tag must be an Integer holding the ordinal of STAFF_GPS. A missing tag gives
            // false.
            Integer tag = (Integer) iMsg.getTag();
            if (tag != null && BusinessDataEnum.STAFF_GPS.ordinal() == tag) {
                isGpsData = true;
            }
            return isGpsData;
        }
        /**
         * 是否车辆定位数据
         *
         * @param sourceDeviceType
         * @param msgCode
         * @return
         */
        private boolean isVehicleGps(String sourceDeviceType, String msgCode) {
            boolean isGpsData = false;
            // Comparing on the literal makes a null device type fall through to the warning
            // branch. Example: VEHIC with 33, or et100 with 22, give true. vehic with 22 gives
            // false.
            if ("vehic".equalsIgnoreCase(sourceDeviceType)) {
                if ("33".equalsIgnoreCase(msgCode)) {
                    isGpsData = true;
                }
            }
            else if ("ET100".equalsIgnoreCase(sourceDeviceType)) {
                if ("22".equalsIgnoreCase(msgCode)) {
                    isGpsData = true;
                }
            }
            else {
                // This warning is logged for every unlisted device type, even when isPersonGps
                // later matches the message.
                logger.warn("will not process for sourceDeviceType[{}] msgCode[{}]", sourceDeviceType, msgCode);
            }
            return isGpsData;
        }

        /**
         * 发布
         *
         * @param iMsg
         */
        private void publish(IMsg iMsg, String routingKey) {
            logger.info("publish start");
            String key = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
            // calcSeed turns the device key and the service count into a list index. get throws
            // for any index outside 0..1, and run logs that.
            int index = NameUtil.calcSeed(key, PUBLISH_SERVICE_NUMBER);
            IPublishService publishService = publishServiceList.get(index);
            if (publishService != null) {
                publishService.publish(iMsg, routingKey);
            }
            else {
                logger.error("no matched thread for target[{}] seed[{}]",
                        key, index);
            }
            logger.info("publish end");
        }
    }


}
