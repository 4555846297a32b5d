/*
 * Each worker buffers device messages in its own bounded queue and, on one thread, resolves the
 * device's owner through the device manage service. It then builds a topic from the business type
 * and owner and passes both to PublishHandler. LoadOwnerHandler calls put from the subscription
 * thread, and run drains the queue until interrupted. Messages with no owner or no known business
 * type are logged and dropped.
 */
package com.valdanix.msg.pub.worker;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.msg.pub.handler.PublishHandler;
import com.valdanix.msg.sub.MsgSubConfig;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * 查找设备所属owner并转发给发布处理
 */
@Service(LoadOwnerWorker.BEAN_NAME)
@Scope("prototype")
public class LoadOwnerWorker implements Runnable  {

	public static final String BEAN_NAME = "LoadOwnerWorker";

	private final Logger logger = LoggerFactory.getLogger(LoadOwnerWorker.class);
	// 缓存的数据报竞争队列
	private BlockingQueue<IMsg> dealQueueWorker = new ArrayBlockingQueue<>((int)Math.pow(2, 20));

	@Autowired
	private MsgSubConfig msgSubConfig;
	
	private IDeviceManageService dms;

	@Resource(name = PublishHandler.BEAN_NAME)
	private PublishHandler publishHandler;

	/**
	 * Runs after injection, so msgSubConfig is set before dms is read.
	 */
	@PostConstruct
	private void init() {
		dms = msgSubConfig.getDms();
	}

	/**
	 * 向队列里放消息
	 * @param msg
	 */
	public void put(IMsg msg) {
		logger.info("put to load owner queue start");
		try {
			// Blocks while all 2^20 (1,048,576) slots are taken; if interrupted, the message is
			// not queued and the interrupt flag is set again for the caller.
			this.dealQueueWorker.put(msg);
		} catch (InterruptedException e) {
			logger.error(e.toString(), e);
			Thread.currentThread().interrupt();
		}
		logger.info("put to load owner queue end");
	}

	@Override
	public void run() {
		
		// The loop ends when interrupted; the 10-second poll timeout only lets the capacity logs
		// run while idle.
		while(true){
			logger.info("load owner queue remaining capacity start[{}]", this.dealQueueWorker.remainingCapacity());
			try {
				// A null result means 10 seconds passed with nothing queued, and continue skips
				// the end-of-loop capacity log.
				IMsg iMsg = dealQueueWorker.poll(10, TimeUnit.SECONDS);
				if(iMsg == null){
					continue;
				}
				process(iMsg);
			} catch (InterruptedException e) {
				// Interrupted by LoadOwnerHandler when the program stops.
				return;
			} catch (Throwable e) {
				// Any other failure is logged for that one message, and the loop goes on, so the
				// thread keeps serving its queue.
				logger.error(e.getMessage(), e);
			}
			logger.info("load owner queue remaining capacity end[{}]", this.dealQueueWorker.remainingCapacity());
		}
		
	}
	
	private void process(IMsg iMsg){
		
		logger.info("process start");
		String sourceDeviceType = iMsg.getSourceDeviceType();
		String sourceDeviceId = iMsg.getSourceDeviceId();
		String msgCode = iMsg.getMsgCode();
		
		long startTime = System.currentTimeMillis();
		
		//根据deviceId找到ownerId
		String ownerId = dms.getOwnerIdByDeviceId(sourceDeviceType+sourceDeviceId);
		// The owner is looked up by device type concatenated with device id, the same key the
		// handlers route on, and a blank result ends processing here.
		if(StringUtils.isBlank(ownerId)){
			logger.warn("no owner for device[{}]",sourceDeviceType+sourceDeviceId);
			return;
		}
		
		//根据deviceType和msgCode获得msg的分类
		String businessType = getBusinessType(sourceDeviceType,msgCode);
		if(StringUtils.isBlank(businessType)){
			logger.warn("msg has no matched businessType will not process");
			return;
		}
		
		//根据分类和ownerId确定topic
		String topic = businessType+"_"+ownerId;
		// The logged time covers only the owner lookup and classification, not the publish call;
		// e.g. owner "42" gives topic "vehicleGps_42".
		long endTime = System.currentTimeMillis();
		logger.info("load owner cost time[{}]",endTime-startTime);
		
		publishHandler.process(iMsg,topic);
		
		logger.info("process end");
	}
	
	private String getBusinessType(String sourceDeviceType,String msgCode){
		boolean isVehicleGps = isVehicleGps(sourceDeviceType, msgCode);
		if(isVehicleGps){
			return "vehicleGps";
		}
		return null;
	}
	
	
	/**
	 * Only two pairs count as GPS, compared ignoring case: type "vehic" with code "33", and type
	 * "ET100" with code "22". A known type with another code returns false without this warning.
	 */
	private  boolean isVehicleGps(String sourceDeviceType,String msgCode){
		boolean isGpsData = false;
		if("vehic".equalsIgnoreCase(sourceDeviceType)){
			if("33".equalsIgnoreCase(msgCode)){
				isGpsData = true;
			}
		}else if("ET100".equalsIgnoreCase(sourceDeviceType)){
			if("22".equalsIgnoreCase(msgCode)){
				isGpsData = true;
			}
		}else{
			logger.warn("will not process for sourceDeviceType[{}] msgCode[{}]",sourceDeviceType,msgCode);
		}
			return isGpsData;
	}
	
}
