/*
 * Takes device messages into a bounded queue that is static and so shared by every instance. A
 * single background task drains it, looks up each device's owner, keeps only vehicle position
 * messages and hands each to one of two publish services. init submits that task, reads the device
 * manager from config and creates the publish services as beans, each started on its own thread.
 * Handing over only places the message on the chosen service's own queue, so that service's thread
 * does the broker send. destroy cancels the task and interrupts the publish threads.
 */
package com.valdanix.msg.sub;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.msg.pub.IPublishService;
import com.valdanix.msg.pub.ons.OnsConfig;
import com.valdanix.msg.pub.util.VGateThreadFactory;
import com.valdanix.msg.sub.util.NameUtil;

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
 * <p>
 * <b>declaration: 消息获取与转发</b><br>
 */
@Service(MsgProvider.BEAN_NAME)
public class MsgProvider implements BeanFactoryAware {

	public static final String BEAN_NAME = "MsgProvider";

	private static Logger logger = LoggerFactory.getLogger(MsgProvider.class);

	/**
	 * 消息队列大小
	 */
	private static final int QUEUE_SIZE = 1000 * 100;
	/**
	 * 消息队列，缓存消息
	 */
	private static BlockingQueue<IMsg> queue = new ArrayBlockingQueue<IMsg>(QUEUE_SIZE);

	/**
	 * 线程执行器
	 */
	private static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	@Autowired
	private OnsConfig onsConfig;

	/**
	 * Filled by init in creation order; publish picks an entry by index, so its size must match
	 * PUBLISH_SERVICE_NUMBER.
	 */
	private List<IPublishService> publishServiceList = new ArrayList<IPublishService>();

	private VGateThreadFactory threadFactory = new VGateThreadFactory("PubServ");

	private Future<?> msgSender;

	/**
	 * bean 注入工厂
	 */
	private BeanFactory beanFactory;

	private static final int PUBLISH_SERVICE_NUMBER = 2;

	@Autowired
	private MsgSubConfig msgSubConfig;
	private IDeviceManageService dms;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@PostConstruct
	public void init() {
		msgSender = EXECUTOR.submit(new MsgSender());
		// 依赖注入IDeviceManageService实现
		dms = msgSubConfig.getDms();

		// 初始化 PublishService
		String publishServiceBeanName = onsConfig.getPublishServiceBeanName();
		IPublishService publishService = null;
		for (int i = 0; i < PUBLISH_SERVICE_NUMBER; i++) {
			// The publish bean is meant to be prototype scoped, so each call yields a new instance
			// with its own queue and producer.
			publishService = (IPublishService) beanFactory.getBean(publishServiceBeanName);
			publishServiceList.add(publishService);
			// Each service runs its own run loop on this thread; destroy stops the threads through
			// threadFactory.interruptAll, and each loop returns on interrupt.
			threadFactory.newThread(publishService).start();
		}
		logger.info("initPublishService [{}] threads of publish service[{}] ", PUBLISH_SERVICE_NUMBER,
				publishServiceBeanName);
	}

	/**
	 * Stops the sender, leaving the shared executor to the next provider, and the publish threads.
	 */
	@PreDestroy
	public void destroy() {
		// cancel(true) interrupts the sender thread, so its poll throws InterruptedException and
		// run returns.
		msgSender.cancel(true);
		threadFactory.interruptAll();
	}

	public void putToQueue(IMsg iMsg) {
		logger.info("put to msg queue start");
		try {
			// add never waits: when all 100000 slots are full it throws IllegalStateException, and
			// a null message throws NullPointerException; either is logged below and the message
			// is dropped, so the caller is never blocked.
			queue.add(iMsg);
		} catch (Exception e) {
			logger.error("put to msg queue error:{}", e.getMessage());
		}
		logger.info("put to msg queue end");
	}

	private class MsgSender implements Runnable {

		private Logger logger = LoggerFactory.getLogger(MsgProvider.class);

		@Override
		public void run() {
			while (true) {
				logger.info("run start: remaining capacity[{}]", queue.remainingCapacity());

				try {
					// A 3 second timeout instead of take lets each pass log the remaining capacity
					// even when idle; null means the timeout ran out.
					IMsg iMsg = queue.poll(3, TimeUnit.SECONDS);
					if (iMsg == null)
						continue;

					process(iMsg);
				} catch (InterruptedException e) {
					// Cancelled by destroy when the program stops.
					return;
				} catch (Exception e) {
					// Any other exception from process, such as a failing owner lookup or a bad
					// service index, is logged and the loop goes on with the next message.
					logger.error("run error: " + e.getMessage(), e);
				}
				logger.info("run end: remaining capacity[{}]", queue.remainingCapacity());
			}
		}

		private void process(IMsg iMsg) {
			logger.info("process start");
			// 获取设备系列id 和 消息码， 并判断是否是要处理的类型(车机定位消息)
			final String sourceDeviceType = iMsg.getSourceDeviceType();
			final String sourceDeviceId = iMsg.getSourceDeviceId();
			final String msgCode = iMsg.getMsgCode();
			long startTime = System.currentTimeMillis();
			// 获取设备对应的所有者
			String ownerId = dms.getOwnerIdByDeviceId(sourceDeviceType + sourceDeviceId);
			// 如果设备不属于任何一个所有者，直接返回
			if (StringUtils.isBlank(ownerId)) {
				logger.warn("no owner for device[{}]", sourceDeviceType + sourceDeviceId);
				return;
			}
			// 根据消息类型获取业务类型
			String businessType = getBusinessType(sourceDeviceType, msgCode);
			// Only vehicleGps can come back, so for an owner o1 the topic built below is
			// vehicleGps_o1.
			if (StringUtils.isBlank(businessType)) {
				logger.warn("msg has no matched businessType will not process");
				return;
			}
			// 拼接topic
			String topic = businessType + "_" + ownerId;

			// The logged time covers the owner lookup and the business type check, not the
			// publish.
			long endTime = System.currentTimeMillis();
			logger.info("load owner cost time[{}]", endTime - startTime);

			// 发送消息
			publish(iMsg, topic);
			logger.info("process end");
		}

		/**
		 * 暂时只支持车机定位信息
		 * 
		 * @param sourceDeviceType
		 * @param msgCode
		 * @return
		 */
		private String getBusinessType(String sourceDeviceType, String msgCode) {
			boolean isVehicleGps = isVehicleGps(sourceDeviceType, msgCode);
			if (isVehicleGps) {
				return "vehicleGps";
			}
			return null;
		}

		/**
		 * 判断是否是车机定位消息
		 * 
		 * @param sourceDeviceType
		 * @param msgCode
		 * @return
		 */
		private boolean isVehicleGps(String sourceDeviceType, String msgCode) {
			boolean isGpsData = false;
			// Case is ignored on both sides: type VEHIC with code 33, or ET100 with 22, counts as
			// a position message; vehic with 22 does not, and a null type takes the warning
			// branch.
			if ("vehic".equalsIgnoreCase(sourceDeviceType)) {
				if ("33".equalsIgnoreCase(msgCode)) {
					isGpsData = true;
				}
			} else if ("ET100".equalsIgnoreCase(sourceDeviceType)) {
				if ("22".equalsIgnoreCase(msgCode)) {
					isGpsData = true;
				}
			} else {
				logger.warn("will not process for sourceDeviceType[{}] msgCode[{}]", sourceDeviceType, msgCode);
			}
			return isGpsData;
		}

		private void publish(IMsg msg, String topic) {
			logger.info("publish start");
			// 根据 商家+设备Id 获取发布线程
			String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();
			// calcSeed gets the device string, e.g. vehic123, and the service count; its result
			// indexes publishServiceList, and ArrayList.get throws for an index outside 0 to 1,
			// which run logs.
			int seed = NameUtil.calcSeed(deviceId, PUBLISH_SERVICE_NUMBER);
			IPublishService publishService = publishServiceList.get(seed);
			if (publishService != null) {
				// This only queues the message; the chosen service's thread builds the RocketMsg
				// and sends it.
				publishService.publish(msg, topic);
			} else {
				logger.error("no matched thread for target[{}] seed[{}]", deviceId, seed);
			}
			logger.info("publish end");
		}
	}

}
