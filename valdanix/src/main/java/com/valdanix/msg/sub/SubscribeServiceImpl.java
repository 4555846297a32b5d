/*
 * Subscribes to device messages from the device manage service and hands each successful message
 * to LoadOwnerHandler, which starts the owner lookup and publish path; failures are only logged.
 */
package com.valdanix.msg.sub;

import com.valdanix.Callback;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.msg.pub.handler.LoadOwnerHandler;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeServiceImpl implements Callback<IMsg> {

    private static Logger logger = LoggerFactory.getLogger(SubscribeServiceImpl.class);
    
    @Autowired
    private MsgSubConfig msgSubConfig;
    
    private IDeviceManageService dms;
    
    @Resource(name = LoadOwnerHandler.BEAN_NAME)
	private LoadOwnerHandler loadOwnerHandler;
    
    @PostConstruct
    private void init() {
    	dms = msgSubConfig.getDms();
        // Runs after field injection, so loadOwnerHandler is already set when the first callback
        // can arrive; null is passed as the device-type argument.
        dms.subscribeMsgByDeviceTypes(this, null);
        logger.info("message sps service init");
    }

    @Override
    public void onFailure( Throwable t ) {
        logger.error( t.toString(), t );
    }

    @Override
    public void onSuccess(IMsg iMsg) {
        logger.info( "onSuccess:{}", iMsg.toString() );
        
        // May block while the chosen worker's queue is full.
        loadOwnerHandler.process(iMsg);
        logger.info("onSuccess end");
    }

}
