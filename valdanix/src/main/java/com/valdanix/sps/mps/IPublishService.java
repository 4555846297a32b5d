package com.valdanix.sps.mps;

import com.valdanix.das.msg.IMsg;

/**
 * 接口 - 发布者
 *
 */
public interface IPublishService extends Runnable {

    /**
     * 发布
     * @param iMsg
     * @param routingKey 路由键
     */
    void publish(IMsg iMsg, String routingKey);
}
