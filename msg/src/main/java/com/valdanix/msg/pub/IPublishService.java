package com.valdanix.msg.pub;

import com.valdanix.das.msg.IMsg;

/**
 * <b>declaration: 消息发布服务接口类</b><br>
 * 注意！该接口实现类需指定为 IOC 容器<font color=red>原型 prototype bean</font><br>
 * 请添加注解
 * <pre>
 * &#064;Component: 将IPublishService实现类标识为容器管理类, 在不确定类的业务分层时的推荐使用
 * /&#064;Repository: 将IPublishService实现类标识为 DAO 层使用
 * /&#064;Service: 将IPublishService实现类标识为 Service 层使用
 * &#064;Scope("prototype"): 标识为原型 prototype bean. 每次通过 IOC 容器获取 prototype bean 时, 每次返回一个新的实例
 * </pre>
 */
public interface IPublishService extends Runnable {

    /**
     * 消息发布<br>
     * 异步发送
     *
     * @param msg
     * @param topic
     */
    void publish(IMsg msg, String topic);

}
