/*
 * Registers itself with the device manager as the message callback at startup and forwards each
 * delivered message to the provider's queue, logging any failure reported through onFailure.
 */
package com.valdanix.msg.sub;

import com.valdanix.Callback;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MsgReceiver implements Callback<IMsg> {

    private static Logger logger = LoggerFactory.getLogger(MsgReceiver.class);

    @Autowired
    private MsgSubConfig msgSubConfig;

    private IDeviceManageService dms;

    @Resource(name = MsgProvider.BEAN_NAME)
    private MsgProvider msgProvider;

    @PostConstruct
    private void init() {
        //依赖注入IDeviceManageService实现
        dms = msgSubConfig.getDms();
        // The device types argument is passed as null; which messages that selects is decided by
        // the device manager.
        dms.subscribeMsgByDeviceTypes(this, null);
        logger.info("message sps service initPublishService");
    }

    @Override
    public void onSuccess(IMsg iMsg) {

        logger.info("onSuccess:{}", iMsg.toString());
        // putToQueue does not block; when the provider queue is full the message is logged there
        // and dropped.
        msgProvider.putToQueue(iMsg);
        logger.info("onSuccess end");
    }

    @Override
    public void onFailure(Throwable t) {
        logger.error(t.toString(), t);
    }

}
