package com.valdanix.das.msg;

/**
 * Stand-in: the plain device message that the device manage service stand-in delivers.
 */
public class DeviceMsg implements IMsg {

    private final String sourceDeviceType;
    private final String sourceDeviceId;
    private final String msgCode;

    public DeviceMsg(String sourceDeviceType, String sourceDeviceId, String msgCode) {
        this.sourceDeviceType = sourceDeviceType;
        this.sourceDeviceId = sourceDeviceId;
        this.msgCode = msgCode;
    }

    @Override
    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    @Override
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @Override
    public String getMsgCode() {
        return msgCode;
    }

    @Override
    public String toString() {
        return "DeviceMsg[sourceDeviceType=" + sourceDeviceType + ", sourceDeviceId=" + sourceDeviceId
                + ", msgCode=" + msgCode + "]";
    }
}
