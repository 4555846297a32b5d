package com.valdanix.util.rocketmq;

/**
 * Stand-in for the maker's ONS producer settings, which cannot be had here.
 */
public interface IProducerConfig {

    String getProducerId();
}
