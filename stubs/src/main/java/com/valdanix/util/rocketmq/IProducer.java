package com.valdanix.util.rocketmq;

import com.valdanix.util.rocketmq.msg.RocketMsg;

/**
 * Stand-in for the maker's ONS producer, which cannot be had here.
 */
public interface IProducer {

    void syncSend(RocketMsg msg);
}
