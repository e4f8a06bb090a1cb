package onion.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the client against a mosquitto that each broker helper starts on a free loopback port.
 */
class MqttClientTest {

    static int port;
    static Path log;
    static Process broker;

    @BeforeAll
    static void startBroker() throws Exception {
        port = freePort();
        log = Files.createTempFile("mosquitto", ".log");
        broker = startBroker(port, log);
    }

    @AfterAll
    static void stopBroker() {
        broker.destroy();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process startBroker(int port, Path log) throws Exception {
        Path conf = Files.createTempFile("mosquitto", ".conf");
        Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\nmax_inflight_messages 1\n");
        return new ProcessBuilder("mosquitto", "-v", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    static void awaitLog(Path log, String text) throws Exception {
        for (int i = 0; i < 100 && !Files.readString(log).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains(text), text);
    }

    static MqttClient connect(int port, String clientId) {
        MqttClientConfig config = new MqttClientConfig();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setClientId(clientId);
        MqttClient client = new MqttClient(config).create();
        client.connect();
        return client;
    }

    @Test
    void brokerAcceptsSessionUnderClientId() throws Exception {
        MqttClient client = connect(port, "connect-test");
        awaitLog(log, "as connect-test (p2, c1, k0)");
        client.disConnect();
    }

    @Test
    void connectRetriesUntilBrokerIsUp() throws Exception {
        int laterPort = freePort();
        Path laterLog = Files.createTempFile("mosquitto", ".log");
        MqttClient client = connect(laterPort, "retry-test");
        Thread.sleep(1000);
        Process laterBroker = startBroker(laterPort, laterLog);
        try {
            awaitLog(laterLog, "as retry-test");
        } finally {
            client.disConnect();
            laterBroker.destroy();
        }
    }
}
