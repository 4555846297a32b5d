package com.valdanix.das.msg;

/**
 * Stand-in for the maker's device message type, which cannot be had here; holds only what the code
 * calls.
 */
public interface IMsg {

    String getSourceDeviceType();

    String getSourceDeviceId();

    String getMsgCode();
}
