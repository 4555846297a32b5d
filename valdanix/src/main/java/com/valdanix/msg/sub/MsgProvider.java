/*
 * Routes device messages to publishing threads. putToQueue adds a message to a static bounded
 * queue, and a MsgSender on a single-thread executor drains it: it looks up the device's owner
 * through dms, maps device type and message code to a business type, builds the topic
 * "businessType_ownerId" and hands the message to one of PUBLISH_SERVICE_NUMBER publish services
 * chosen by a seed from the device key. init relies on Spring having set the bean factory and
 * injected both configs; destroy stops the sender and the publishing threads.
 */
package com.valdanix.msg.sub;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.msg.pub.IPublishService;
import com.valdanix.msg.pub.ons.OnsConfig;
import com.valdanix.msg.sub.util.MyThreadFactory;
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

@Service(MsgProvider.BEAN_NAME)
public class MsgProvider implements BeanFactoryAware {

	public final static String BEAN_NAME = "MsgProvider";

	private static Logger logger = LoggerFactory.getLogger(MsgProvider.class);

	private final static int QUEUE_SIZE = 100000;
	/**
	 * Static, so every MsgProvider instance and the sender share one queue of 100000 slots.
	 */
	private static BlockingQueue<IMsg> queue = new ArrayBlockingQueue<IMsg>(QUEUE_SIZE);

	private static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	@Autowired
	private OnsConfig onsConfig;

	/**
	 * Indexed by the seed computed in MsgSender.publish; init fills exactly PUBLISH_SERVICE_NUMBER
	 * entries.
	 */
	private List<IPublishService> publishServiceList = new ArrayList<IPublishService>();

	private List<Thread> publishThreadList = new ArrayList<Thread>();

	private Future<?> msgSender;
	private BeanFactory beanFactory;

	// 消息发布服务的线程数
	private final static int PUBLISH_SERVICE_NUMBER = 2;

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

		this.dms = msgSubConfig.getDms();

		String publishServiceBeanName = onsConfig.getPublishServiceBeanName();
		IPublishService publishService = null;
		MyThreadFactory threadFactory = new MyThreadFactory("PubServ");
		for (int i = 0; i < PUBLISH_SERVICE_NUMBER; i++) {
			// The bean is fetched once per slot; whether both slots hold the same object depends
			// on the bean's scope.
			publishService = (IPublishService) beanFactory.getBean(publishServiceBeanName);
			publishServiceList.add(publishService);
			// Each service is itself the Runnable, so its run loop drains its own queue on this
			// thread.
			Thread publishThread = threadFactory.newThread(publishService);
			publishThreadList.add(publishThread);
			publishThread.start();
		}
		logger.info("initPublishService [{}] threads of publish service[{}] ", PUBLISH_SERVICE_NUMBER,
				publishServiceBeanName);
	}

	/**
	 * Stops the sender, leaving the shared executor to the next provider, and the publish threads.
	 */
	@PreDestroy
	public void destroy() {
		// cancel(true) interrupts the sender, whose poll then throws InterruptedException and ends
		// the loop.
		msgSender.cancel(true);
		// Each publish service's run returns when its poll is interrupted.
		publishThreadList.forEach(Thread::interrupt);
	}

	public void putToQueue(IMsg iMsg) {
		logger.info("put to queue start");
		try {
			// add does not block: a full queue or a null message makes it throw, the exception is
			// caught below, and the message is dropped without the caller knowing.
			queue.add(iMsg);
		} catch (Exception e) {
			logger.error("put to queue error:{},probably queue full with size:{}", e.getMessage(), QUEUE_SIZE);
		}
		logger.info("put to queue end");
	}

	private class MsgSender implements Runnable {

		private Logger logger = LoggerFactory.getLogger(MsgProvider.class);

		@Override
		public void run() {
			while (true) {
				logger.info("loop start with queue remainingCapacity[{}]", queue.remainingCapacity());
				try {
					// Waits up to 3 seconds; on timeout the loop simply starts again.
					IMsg iMsg = queue.poll(3, TimeUnit.SECONDS);
					if (iMsg == null) {
						continue;
					}
					process(iMsg);

				} catch (InterruptedException e) {
					// Cancelled by destroy when the program stops.
					return;
				} catch (Exception e) {
					// Other exceptions are logged by message only and the loop continues with the
					// next message.
					logger.error("process msg error:{}", e.getMessage());
				}
				logger.info("loop end with queue remainingCapacity[{}]", queue.remainingCapacity());
			}
		}

		private void process(IMsg iMsg) {
			logger.info("process start");
			String sourceDeviceType = iMsg.getSourceDeviceType();
			String sourceDeviceId = iMsg.getSourceDeviceId();
			String msgCode = iMsg.getMsgCode();

			long startTime = System.currentTimeMillis();
			// A blank owner drops the message here, before any business type is computed.
			String ownerId = dms.getOwnerIdByDeviceId(sourceDeviceType + sourceDeviceId);
			if (StringUtils.isBlank(ownerId)) {
				logger.warn("no owner for device[{}]", sourceDeviceType + sourceDeviceId);
				return;
			}

			String businessType = getBusinessType(sourceDeviceType, msgCode);
			if (StringUtils.isBlank(businessType)) {
				logger.warn("msg has no matched businessType will not process");
				return;
			}

			// For example, business type "vehicleGps" and owner "o1" give the topic
			// "vehicleGps_o1".
			String topic = businessType + "_" + ownerId;
			long endTime = System.currentTimeMillis();
			// The measured time covers the owner lookup and the business type mapping.
			logger.info("load owner cost time[{}]", (endTime - startTime));
			publish(iMsg, topic);

			logger.info("process end");

		}

		// 构建业务子topic
		private String getBusinessType(String sourceDeviceType, String msgCode) {
			// Only vehicle GPS messages get a business type; every other message returns null and
			// is dropped by process.
			boolean isVehicleGps = isVehicleGps(sourceDeviceType, msgCode);
			if (isVehicleGps) {
				return "vehicleGps";
			}

			return null;
		}

		private boolean isVehicleGps(String sourceDeviceType, String msgCode) {
			boolean isGpsData = false;
			// 车辆定位
			if ("vehic".equalsIgnoreCase(sourceDeviceType)) {
				// Comparison ignores case, so "VEHIC" with "33" matches; a known type with another
				// code returns false without logging.
				if ("33".equalsIgnoreCase(msgCode)) {
					isGpsData = true;
				}
			}
			else if ("ET100".equalsIgnoreCase(sourceDeviceType)) {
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
			String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();
			// The seed is used directly as a list index, so it must lie between 0 and
			// PUBLISH_SERVICE_NUMBER - 1; otherwise get throws and run logs the error.
			int seed = NameUtil.calcSeed(deviceId, PUBLISH_SERVICE_NUMBER);
			IPublishService publishService = publishServiceList.get(seed);
			if (publishService != null) {
				publishService.publish(msg, topic);
			} else {
				logger.error("no matched thread for target[{}] seed[{}]", deviceId, seed);
			}
			logger.info("publish end");
		}

	}

}
