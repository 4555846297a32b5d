/*
 * Spreads incoming device messages over a fixed set of LoadOwnerWorker queues, each drained by its
 * own thread. At startup init gets one worker per slot from the bean factory and starts it.
 * process then picks a slot from the device type plus id, so every message from one device lands
 * in the same queue and keeps its order. destroy interrupts the threads made by the shared
 * factory.
 */
package com.valdanix.msg.pub.handler;

import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.util.NameUtil;
import com.valdanix.msg.pub.util.VGateThreadFactory;
import com.valdanix.msg.pub.worker.LoadOwnerWorker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.stereotype.Service;

@Service(LoadOwnerHandler.BEAN_NAME)
public class LoadOwnerHandler implements BeanFactoryAware {

	public static final String BEAN_NAME = "LoadOwnerHandler";
    
    private static Logger logger = LoggerFactory.getLogger(LoadOwnerHandler.class);
    
    private List<LoadOwnerWorker> threadWorkerList = new ArrayList<>();
    
    private BeanFactory beanFactory;
    
    //线程池数量
    private int threadWorkerNumber = 8;
    
    private VGateThreadFactory threadFactory =  new VGateThreadFactory("LoadOwn");
    
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
    
    @PostConstruct
	public void init(){
		for(int i =0; i< threadWorkerNumber; i++){
			// LoadOwnerWorker is prototype-scoped, so each call returns a new worker with its own
			// queue, and list index i matches seed i.
			LoadOwnerWorker loadOwnerWorker = (LoadOwnerWorker)beanFactory.getBean(LoadOwnerWorker.BEAN_NAME);
			threadWorkerList.add(loadOwnerWorker);
			threadFactory.newThread(loadOwnerWorker).start();
		}
		logger.info("init [{}] threads of load owner worker",threadWorkerNumber);
	}
    
    /**
     * Stops the load owner worker threads when the program stops.
     */
    @PreDestroy
    public void destroy() {
    	threadFactory.interruptAll();
    }
    
	public void process(IMsg msg){
		logger.info("process start");
		String deviceId = msg.getSourceDeviceType()+msg.getSourceDeviceId();
		// Uses the same key and count as PublishHandler.process, so a device routed to worker k
		// here reaches publish service k there; e.g. key "ab" sums 97+98=195, and 195%8=3.
		int seed = NameUtil.calcSeed(deviceId, threadWorkerNumber);
		LoadOwnerWorker threadWorker = threadWorkerList.get(seed);
		if(threadWorker != null){
			// put blocks while that worker's queue is full, which stalls the caller.
			threadWorker.put(msg);
		}else{
			logger.error("no matched thread for target[{}] seed[{}]",deviceId,seed);
		}
		logger.info("process end");
	}
	
}
