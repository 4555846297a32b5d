package com.valdanix.dms;

import com.valdanix.Callback;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the device manage service: listens on the first host:port of the connect string for
 * UTF-8 text lines. {@code owner DEVICEKEY OWNERID} binds a device key to an owner; {@code TYPE ID
 * CODE} is a device message, delivered to every subscriber of that type; any other line goes to
 * each subscriber's onFailure.
 */
class LineDeviceManageService implements IDeviceManageService {

    private static final Logger logger = LoggerFactory.getLogger(LineDeviceManageService.class);

    private final Map<String, String> owners = new ConcurrentHashMap<>();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    private final ServerSocket serverSocket;

    LineDeviceManageService(String connectString) {
        String hostPort = connectString.split(",")[0].trim();
        int colon = hostPort.lastIndexOf(':');
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(hostPort.substring(0, colon),
                    Integer.parseInt(hostPort.substring(colon + 1))));
        } catch (IOException e) {
            throw new UncheckedIOException("device manage service cannot listen on " + hostPort, e);
        }
        new Thread(this::accept, "dms-" + hostPort).start();
        logger.info("device manage service listening on {}", hostPort);
    }

    @Override
    public void subscribeMsgByDeviceTypes(Callback<IMsg> callback, List<String> deviceTypes) {
        subscriptions.add(new Subscription(callback, deviceTypes));
    }

    @Override
    public String getOwnerIdByDeviceId(String deviceId) {
        return owners.get(deviceId);
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> read(socket), "dms-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                logger.error("accept failed: {}", e.toString());
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                handle(line);
            }
        } catch (IOException e) {
            logger.warn("connection closed: {}", e.toString());
        }
    }

    private void handle(String line) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length == 3 && "owner".equals(parts[0])) {
            owners.put(parts[1], parts[2]);
            logger.info("owner of device[{}] is [{}]", parts[1], parts[2]);
        } else if (parts.length == 3) {
            IMsg msg = new DeviceMsg(parts[0], parts[1], parts[2]);
            for (Subscription subscription : subscriptions) {
                if (subscription.deviceTypes == null || subscription.deviceTypes.contains(msg.getSourceDeviceType())) {
                    deliver(subscription.callback, msg);
                }
            }
        } else {
            IllegalArgumentException failure = new IllegalArgumentException("unreadable line: " + line);
            for (Subscription subscription : subscriptions) {
                subscription.callback.onFailure(failure);
            }
        }
    }

    private void deliver(Callback<IMsg> callback, IMsg msg) {
        try {
            callback.onSuccess(msg);
        } catch (RuntimeException e) {
            logger.error("subscriber failed on {}", msg, e);
        }
    }

    private static final class Subscription {

        private final Callback<IMsg> callback;
        private final List<String> deviceTypes;

        private Subscription(Callback<IMsg> callback, List<String> deviceTypes) {
            this.callback = callback;
            this.deviceTypes = deviceTypes;
        }
    }
}
