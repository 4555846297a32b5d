/*
 * Decides which topic a device message belongs to and forwards it to ProducerHandler from a
 * background loop. Callers queue messages with put, which blocks once 1,048,576 are waiting. run
 * polls the queue and calls publish, which builds the topic from the business type and owner id
 * and then calls producerHandler.process. Messages whose device type and code match no business
 * type are dropped with a warning.
 */
package com.valdanix.msg.pub.worker;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.handler.ProducerHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service(PublishWorker.BEAN_NAME)
@Scope("prototype")
public class PublishWorker implements Runnable {
	
	public static final String BEAN_NAME = "PublishWorker";
	
	private final Logger logger = LoggerFactory.getLogger(PublishWorker.class);
	
	private BlockingQueue<IMsg> dealQueueWorker = new ArrayBlockingQueue<IMsg>(1024 * 1024);
	
	@Resource(name=ProducerHandler.BEAN_NAME)
	private ProducerHandler producerHandler;
	
	public void put(IMsg msg) throws InterruptedException {
		dealQueueWorker.put(msg);
	}

	@Override
	public void run() {
		while (true) {
            try {
                // The 10-second timeout means a null result just loops again, while an interrupt
                // during the wait ends the thread through the return below.
                IMsg msg = dealQueueWorker.poll(10L, TimeUnit.SECONDS);
                if (msg == null) {
                    continue;
                }
                publish(msg);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                // Other errors are logged so that one bad message does not stop the loop.
                logger.error(e.getMessage(), e);
            }
        }
    }

	private void publish(IMsg iMsg) {
        // 首先检查数据和业务的对应关系
        String sourceDeviceType = iMsg.getSourceDeviceType();
        String sourceDeviceId = iMsg.getSourceDeviceId();
        String msgCode = iMsg.getMsgCode();
        // TODO: 查询Owner
		String ownerId = "testOwner";
        if (StringUtils.isBlank(ownerId)) {
            logger.warn("no owner for device[{}]", sourceDeviceType + sourceDeviceId);
            return;
        }

        // TODO: 查询业务类型
        String businessType = getBusinessType(sourceDeviceType, msgCode);
        if (StringUtils.isBlank(businessType)) {
            logger.warn("msg has no matched businessType will not publish");
            return;
        }

        // For example, type "vehic" with code "33" gives business type "vehicleGps" and topic
        // "vehicleGps_testOwner".
        String topic = businessType + "_" + ownerId;

        // 处理消息
        try {
        	// An interrupt here is only logged; the message is not retried and the run loop keeps
        	// going.
        	producerHandler.process(iMsg, topic);
        } catch (InterruptedException e) {
            logger.error(e.toString(), e);
        }
    }
	
	/**
     * 根据设备类型和消息编码获取业务类型
     *
     * @param sourceDeviceType
     * @param msgCode
     * @return 业务类型，无匹配时返回null
     */
    private String getBusinessType(String sourceDeviceType, String msgCode) {
        // 验证是否为车辆gps消息
        boolean isVehicleGps = isVehicleGps(sourceDeviceType, msgCode);
        // Vehicle GPS is the only business type recognised; the null result makes publish drop the
        // message.
        if (isVehicleGps) return "vehicleGps";

        return null;
    }
    
    private boolean isVehicleGps(String sourceDeviceType, String msgCode) {
        boolean isGpsData = false;
        // Matching is case-insensitive and only two pairs count: "vehic" with "33" and "ET100"
        // with "22". A known type with any other code returns false without the warning below.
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
}
