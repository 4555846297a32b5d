/*
 * Owns a fixed pool of publish services, each started on its own thread, and routes every message
 * and its topic to one of them by device. init reads the service bean name from OnsConfig, so that
 * injection must already be done, then asks the bean factory for that bean once per slot. process
 * computes the same device seed as LoadOwnerHandler and calls publish directly on the caller's
 * thread, which is a LoadOwnerWorker thread. destroy interrupts the threads made by the shared
 * factory.
 */
package com.valdanix.msg.pub.handler;

import com.valdanix.das.msg.IMsg;
import com.valdanix.msg.pub.IPublishService;
import com.valdanix.msg.pub.ons.OnsConfig;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(PublishHandler.BEAN_NAME)
public class PublishHandler implements BeanFactoryAware {

	public static final String BEAN_NAME = "PublishHandler";
    
    private static Logger logger = LoggerFactory.getLogger(PublishHandler.class);
    
    private List<IPublishService> threadWorkerList = new ArrayList<>();
    
    private BeanFactory beanFactory;
    
    //线程池数量
    private int threadWorkerNumber = 8;
    
    private VGateThreadFactory threadFactory =  new VGateThreadFactory("PubServ");
    
    @Autowired
    private OnsConfig onsConfig;
    
    
    
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
    
    @PostConstruct
	public void init(){
		
    	String publishServiceBeanName = onsConfig.getPublishServiceBeanName();
    	IPublishService publishService = null;
		for(int i =0; i< threadWorkerNumber; i++){
			
			// The bean name comes from configuration, so each slot holds whatever the factory
			// returns for that name, and each is started on a thread of its own.
			publishService = (IPublishService)beanFactory.getBean(publishServiceBeanName);
			threadWorkerList.add(publishService);
			threadFactory.newThread(publishService).start();
		}
		logger.info("init [{}] threads of publish service[{}] ",threadWorkerNumber,publishServiceBeanName);
	}
    
    /**
     * Stops the publish service threads when the program stops.
     */
    @PreDestroy
    public void destroy() {
    	threadFactory.interruptAll();
    }
	
	public void process(IMsg msg,String topic){
		logger.info("process start");
		String deviceId = msg.getSourceDeviceType()+msg.getSourceDeviceId();
		int seed = NameUtil.calcSeed(deviceId, threadWorkerNumber);
		// seed lies in 0 to 7 because calcSeed takes the byte sum modulo threadWorkerNumber, which
		// matches the list size filled in init.
		IPublishService threadWorker = threadWorkerList.get(seed);
		if(threadWorker != null){
			threadWorker.publish(msg, topic);
		}else{
			
			logger.error("no matched thread for target[{}] seed[{}]",deviceId,seed);
		}
		logger.info("process end");
	}
	
}
