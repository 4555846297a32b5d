/*
 * Spreads outgoing messages over a pool of eight publishing workers, each running on its own
 * thread. Once Spring has injected the bean factory, start fetches one OnsTcpPublishServiceMpImpl
 * per slot, keeps it in threadWorkerList and starts its run loop. Later, process picks one worker
 * from the message's device type plus id and hands it the message and topic. threadWorkerList is
 * filled only in start, so process depends on start having run, and destroy interrupts the threads
 * on shutdown.
 */
package com.valdanix.msg.pub.handler;

import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.IPublishService;
import com.valdanix.msg.pub.ons.tcp.OnsTcpPublishServiceMpImpl;
import com.valdanix.msg.pub.util.NameUtil;
import com.valdanix.msg.pub.util.VGateThreadFactory;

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

@Service(ProducerHandler.BEAN_NAME)
public class ProducerHandler implements BeanFactoryAware {

	public static final String BEAN_NAME = "ProducerHandler";
	
	private static Logger logger = LoggerFactory.getLogger(ProducerHandler.class);
	
	private List<IPublishService> threadWorkerList = new ArrayList<>();
	
	private BeanFactory beanFactory;
	
	private int threadWorkerNumber = 8;
	
	private VGateThreadFactory threadFactory = new VGateThreadFactory("PubServ");
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after setBeanFactory, so beanFactory is already set when start uses
		// it.
		start();
	}

	public void start() {
		for (int i = 0; i < threadWorkerNumber; i++) {
			// The bean is prototype-scoped, so each getBean call returns a separate instance with
			// its own queue and producer.
			OnsTcpPublishServiceMpImpl threadWorker = (OnsTcpPublishServiceMpImpl)beanFactory.getBean(OnsTcpPublishServiceMpImpl.BEAN_NAME);
			threadWorkerList.add(threadWorker);
			// Each worker runs its own loop on a thread from this factory; they are started once
			// and interrupted by destroy.
			threadFactory.newThread(threadWorker).start();
		}
		logger.info("init "+threadWorkerNumber+" threads of publish service");
	}

	/**
	 * Stops the publish service threads when the program stops.
	 */
	@PreDestroy
	public void destroy() {
		threadFactory.interruptAll();
	}
	
	public void process(IMsg msg, String topic) throws InterruptedException {
        String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();
        // The index depends only on the concatenated device type and id and on the worker count;
        // for example, type "vehic" and id "001" form the key "vehic001".
        int seed = NameUtil.calcSeed(deviceId, threadWorkerNumber);
        IPublishService threadWorker = threadWorkerList.get(seed);
        
        if (threadWorker != null) {
        	threadWorker.publish(msg, topic);
        } else {
            logger.error("target: " + seed + ", only have " + threadWorkerList.size() + " threads for working.");
        }
	}
}
