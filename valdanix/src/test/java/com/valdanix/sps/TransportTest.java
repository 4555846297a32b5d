/*
 * Boots the application once for each ons.publishServiceBeanName and calls PublishHandler.process
 * directly, without the device manage service feeding it. It then waits for a syncSend log line
 * with the expected protocol, tag and target client id.
 */
package com.valdanix.sps;

import static org.awaitility.Awaitility.await;

import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.msg.pub.handler.PublishHandler;

import java.time.Duration;

import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program with each ons.publishServiceBeanName and publishes through its PublishHandler.
 */
@ExtendWith(OutputCaptureExtension.class)
class TransportTest {

    /**
     * The columns are bean name, expected protocol, tag and target client id. The text null
     * matches a null target client id as the log prints it. Only the mqtt case carries a client
     * id, and only the Mp variant uses tag_tcp.
     */
    @ParameterizedTest
    @CsvSource({
            "OnsHttpPublishServiceImpl, http, tags, null",
            "OnsMqttPublishServiceImpl, mqtt, tags, GID_vehicle@@@consumer",
            "OnsTcpPublishServiceImpl, tcp, tags, null",
            "OnsTcpPublishServiceMpImpl, tcp, tag_tcp, null"})
    void publishesOverTheConfiguredTransport(String beanName, String protocol, String tag, String targetClientId,
            CapturedOutput output) {
        // Port 0 in the connect string leaves the port choice to the system. Try-with-resources
        // closes each context before the next case starts.
        try (ConfigurableApplicationContext context = SpringApplication.run(SpsApplication.class,
                "--ons.publishServiceBeanName=" + beanName, "--zookeeper.connectString=127.0.0.1:0")) {
            // The bean name doubles as the device id, so the expected keys are vehic followed by
            // the bean name, for example vehicOnsTcpPublishServiceImpl. This ties each log line to
            // its own case.
            context.getBean(PublishHandler.class).process(new DeviceMsg("vehic", beanName, "33"), "vehicleGps_A1");

            String sent = "topic[vehicleGps_A1] tags[" + tag + "] keys[vehic"
                    + beanName + "] targetClientId[" + targetClientId + "]";
            await().atMost(Duration.ofSeconds(20)).until(() -> output.getOut().lines()
                    .anyMatch(line -> line.contains("syncSend protocol[" + protocol + "]") && line.contains(sent)));
        }
    }
}
