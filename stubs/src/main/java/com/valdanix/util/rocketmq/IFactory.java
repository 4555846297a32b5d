package com.valdanix.util.rocketmq;

/**
 * Stand-in for the maker's ONS client factory, which cannot be had here.
 */
public interface IFactory {

    IProducer createProducer(IProducerConfig config);
}
