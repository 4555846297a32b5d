/*
 * Starts the Spring Boot context with its connect string aimed at a free local port, then writes
 * device lines to that port as the device manage service would see them. It then checks the
 * captured log, which must hold exactly one syncSend line: an MQTT send of device 12's code 33
 * message. The log must also hold an ERROR line from SubscribePublishServiceImpl for the
 * unreadable line.
 */
package com.valdanix.msg.sps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Feeds the program's device manage service over its socket and reads the sends it logs.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class SpsApplicationTest {

    /**
     * Found by binding port 0 and closing that socket, so the port was free just before the
     * context takes it. A failure here surfaces as an error while the class is being initialized.
     */
    private static final int DMS_PORT = freePort();

    @DynamicPropertySource
    static void dms(DynamicPropertyRegistry registry) {
        // Points zookeeper.connectString at that port, so the socket opened in the test reaches
        // the program's device manage service.
        registry.add("zookeeper.connectString", () -> "127.0.0.1:" + DMS_PORT);
    }

    @Test
    void publishesOnlyOwnedVehicleGpsOverMqtt(CapturedOutput output) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", DMS_PORT)) {
            // Of these five lines, only the last should be published. vehic12 is bound to owner
            // A1, device 13 has no owner, code 99 is not sent, and the four-word line is neither
            // an owner line nor a three-part message.
            socket.getOutputStream().write(("owner vehic12 A1\nvehic 13 33\nvehic 12 99\nnot a device message\nvehic 12 33\n")
                    .getBytes(StandardCharsets.UTF_8));
        }

        await().atMost(Duration.ofSeconds(20)).until(() -> output.getOut().contains("syncSend"));
        assertThat(output.getOut().lines().filter(line -> line.contains("syncSend"))).singleElement().asString()
                .contains("protocol[mqtt]", "topic[vehicleGps_A1] tags[TAGS_mqtt] keys[KEYS_mqtt] targetClientId[GID_vehicle@@@consumer]",
                        "\"sourceDeviceId\":\"12\",\"msgCode\":\"33\"");
        // The four-word line must show up as an ERROR line that names SubscribePublishServiceImpl
        // and carries the unreadable-line text.
        assertThat(output.getOut().lines().filter(line -> line.contains("ERROR")))
                .anyMatch(line -> line.contains("SubscribePublishServiceImpl") && line.contains("unreadable line"));
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
