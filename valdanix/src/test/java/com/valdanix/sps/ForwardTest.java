/*
 * Runs the whole application against a device manage service on a free local port, feeds it device
 * lines over a socket and judges the results only from captured log lines. An owned GPS message
 * must go to its owner's topic once from each of two receivers. Ownerless or non-GPS messages must
 * be dropped by both receivers. An unreadable line must be logged as an error by both MsgReceiver
 * and SubscribeServiceImpl.
 */
package com.valdanix.sps;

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
class ForwardTest {

    private static final int DMS_PORT = freePort();

    @DynamicPropertySource
    static void dms(DynamicPropertyRegistry registry) {
        registry.add("zookeeper.connectString", () -> "127.0.0.1:" + DMS_PORT);
    }

    @Test
    void forwardsOwnedVehicleGpsToItsOwnersTopicOnceByEachReceiver(CapturedOutput output) throws IOException {
        // Each owner line binds a device key, which is the device type followed by its id. So
        // et100 with id 7 becomes et1007, and vehic with id 车车车车 becomes vehic车车车车. Each message
        // then carries code 33, the code these tests treat as GPS.
        send("owner vehic12 A1\nvehic 12 33\nowner et1007 A1\net100 7 22\nowner vehic车车车车 B2\nvehic 车车车车 33\n");

        for (String[] keyOwner : new String[][] {{"vehic12", "A1"}, {"et1007", "A1"}, {"vehic车车车车", "B2"}}) {
            String sent = "topic[vehicleGps_" + keyOwner[1] + "] tags[tags] keys[" + keyOwner[0] + "]";
            // Waits until both receivers have sent, then requires exactly two lines. A repeated
            // send that arrived by then would fail the test.
            await().atMost(Duration.ofSeconds(20)).until(() -> count(output, sent) >= 2);
            assertThat(count(output, sent)).isEqualTo(2);
        }
    }

    @Test
    void dropsOwnerlessAndNonGpsMessages(CapturedOutput output) throws IOException {
        // vehic77 has no owner, and vehic78 has an owner but sends code 99. Each must be logged
        // once by each receiver, and neither key may ever appear in a send.
        send("vehic 77 33\nowner vehic78 O2\nvehic 78 99\n");

        await().atMost(Duration.ofSeconds(20)).until(() -> count(output, "no owner for device[vehic77]") == 2
                && count(output, "msg has no matched businessType will not process") == 2);
        assertThat(output.getOut()).doesNotContain("keys[vehic77]", "keys[vehic78]");
    }

    @Test
    void eachReceiverLogsWhatTheServiceReports(CapturedOutput output) throws IOException {
        send("not a device message\n");

        // The unreadable line reaches each subscriber's failure path, so at least two lines carry
        // its text.
        await().atMost(Duration.ofSeconds(20)).until(() -> count(output, "unreadable line: not a device message") >= 2);
        assertThat(output.getOut().lines().filter(line -> line.contains("ERROR"))).anyMatch(
                line -> line.contains("MsgReceiver")).anyMatch(line -> line.contains("SubscribeServiceImpl"));
    }

    private static long count(CapturedOutput output, String text) {
        return output.getOut().lines().filter(line -> line.contains(text)).count();
    }

    /**
     * Closing the socket ends the stream, so the reading side sees end of input right after the
     * last line.
     */
    private static void send(String lines) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", DMS_PORT)) {
            socket.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
