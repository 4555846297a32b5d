package com.valdanix.util.rocketmq.msg;

/**
 * Stand-in for the maker's ONS message, which cannot be had here.
 */
public class RocketMsg {

    private final String topic;
    private String tags;
    private String keys;
    private String content;
    private String targetClientId;

    public RocketMsg(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTargetClientId() {
        return targetClientId;
    }

    public void setTargetClientId(String targetClientId) {
        this.targetClientId = targetClientId;
    }
}
