/*
 * Integration tests that run a real mosquitto process with verbose logging to a temp file and
 * drive MqttClient instances against it. Results are checked in two ways: by polling that log for
 * broker-side lines, and by draining a queue that the client's listener fills. One shared broker
 * is started before all tests and destroyed after them. Messages are injected by running
 * mosquitto_pub, so both mosquitto and mosquitto_pub must be on the PATH.
 */
package onion.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the client against a mosquitto that each broker helper starts on a free loopback port.
 */
class MqttClientTest {

    /**
     * Shared by every test except the retry test, which builds its own port, log and broker.
     */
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
        // Only the shared broker is stopped here; the retry test stops its own broker in its
        // finally block.
        broker.destroy();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick an unused port, and the socket closes on return so that
        // mosquitto can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process startBroker(int port, Path log) throws Exception {
        Path conf = Files.createTempFile("mosquitto", ".conf");
        // max_inflight_messages 1 makes the broker hold a QoS 1 or 2 message until the previous
        // one is acknowledged, and the listener accepts loopback connections only.
        Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\nmax_inflight_messages 1\n");
        // -v logs each packet, and stdout and stderr both go to the file that awaitLog reads.
        return new ProcessBuilder("mosquitto", "-v", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    static void awaitLog(Path log, String text) throws Exception {
        // Rereads the whole file up to 100 times, 100 ms apart, so it waits about ten seconds; the
        // assert then fails with the awaited text as its message.
        for (int i = 0; i < 100 && !Files.readString(log).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains(text), text);
    }

    /**
     * Each message the client receives lands in the queue as "topic qos payload".
     */
    static MqttClient connect(int port, String clientId, BlockingQueue<String> received) {
        MqttClientConfig config = new MqttClientConfig();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setClientId(clientId);
        config.setListener((channel, topicName, qos, message) -> received.add(
                topicName + " " + qos + " " + message.payload().toString(StandardCharsets.UTF_8)));
        // connect() returns without waiting for the broker, as the retry test shows, so callers
        // wait on log lines instead.
        MqttClient client = new MqttClient(config).create();
        client.connect();
        return client;
    }

    static MqttClient subscribed(String clientId, String topic, MqttQoS qos, BlockingQueue<String> received)
            throws Exception {
        MqttClient client = connect(port, clientId, received);
        client.subscribe(topic, qos);
        // The SUBACK in the log means the subscription is active before any test publishes to it.
        awaitLog(log, "Sending SUBACK to " + clientId);
        return client;
    }

    static void publish(String topic, int qos, String payload) throws Exception {
        // Waits for mosquitto_pub to exit and requires exit code 0, so the message has been sent
        // before this returns.
        assertEquals(0, new ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", String.valueOf(port),
                "-q", String.valueOf(qos), "-t", topic, "-m", payload).inheritIO().start().waitFor());
    }

    @Test
    void brokerAcceptsSessionUnderClientId() throws Exception {
        MqttClient client = connect(port, "connect-test", new LinkedBlockingQueue<>());
        // Matching the flags in parentheses checks the CONNECT fields as well as the client id.
        awaitLog(log, "as connect-test (p2, c1, k0)");
        client.disConnect();
    }

    @Test
    void connectRetriesUntilBrokerIsUp() throws Exception {
        int laterPort = freePort();
        Path laterLog = Files.createTempFile("mosquitto", ".log");
        MqttClient client = connect(laterPort, "retry-test", new LinkedBlockingQueue<>());
        // The broker is still down during this second, so a later connection must come from a
        // retry.
        Thread.sleep(1000);
        Process laterBroker = startBroker(laterPort, laterLog);
        try {
            awaitLog(laterLog, "as retry-test");
        } finally {
            client.disConnect();
            laterBroker.destroy();
        }
    }

    /**
     * The broker sends one QoS 1 or 2 message at a time, so the second of each comes only if the
     * first was acknowledged.
     */
    @Test
    void receivesAndAcknowledgesEachQos() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Subscribing at EXACTLY_ONCE lets each message arrive at its published QoS, since the
        // broker delivers at the lower of the two.
        MqttClient client = subscribed("receive-test", "receive/#", MqttQoS.EXACTLY_ONCE, received);
        List<String> expected = List.of("receive/0 AT_MOST_ONCE zero",
                "receive/1 AT_LEAST_ONCE one", "receive/1 AT_LEAST_ONCE two",
                "receive/2 EXACTLY_ONCE one", "receive/2 EXACTLY_ONCE two");
        for (String message : expected) {
            // Each expected line doubles as the publish spec, e.g. "receive/1 AT_LEAST_ONCE one"
            // publishes payload one to receive/1 at QoS 1.
            String[] parts = message.split(" ");
            publish(parts[0], MqttQoS.valueOf(parts[1]).value(), parts[2]);
        }
        for (String message : expected) {
            // This also checks order; poll returns null after ten seconds, which fails the
            // equality.
            assertEquals(message, received.poll(10, TimeUnit.SECONDS));
        }
        client.disConnect();
    }

    @Test
    void unsubscribedTopicNoLongerArrives() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient client = connect(port, "unsubscribe-test", received);
        client.subscribe("dropped", MqttQoS.AT_MOST_ONCE);
        // unsubscribed before the connection is up, so never sent
        client.subscribe("early", MqttQoS.AT_MOST_ONCE);
        client.unsubscribe("early");
        // This SUBACK is for dropped and shows the connection is up before kept is subscribed.
        awaitLog(log, "Sending SUBACK to unsubscribe-test");
        client.subscribe("kept", MqttQoS.AT_MOST_ONCE);
        client.unsubscribe("dropped");
        // Waits for the broker's log of the unsubscribe from dropped.
        awaitLog(log, "unsubscribe-test dropped");
        publish("early", 0, "lost");
        publish("dropped", 0, "lost");
        publish("kept", 0, "arrives");
        // Because the lost messages are published before kept, either of them arriving would be
        // polled first and fail this check.
        assertEquals("kept AT_MOST_ONCE arrives", received.poll(10, TimeUnit.SECONDS));
        client.disConnect();
    }

    @Test
    void nothingArrivesAfterDisConnect() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient client = subscribed("disconnect-test", "after", MqttQoS.AT_MOST_ONCE, received);
        client.disConnect();
        // Once the broker logs the close, after has no subscriber left, and one quiet second
        // counts as nothing arriving.
        awaitLog(log, "Client disconnect-test closed its connection");
        publish("after", 0, "lost");
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void oversizedMessageClosesConnection() throws Exception {
        MqttClient client = subscribed("oversized-test", "oversized", MqttQoS.AT_MOST_ONCE, new LinkedBlockingQueue<>());
        // The test expects this 9000-byte payload to make the client close its connection, which
        // the broker then logs.
        publish("oversized", 0, "x".repeat(9000));
        awaitLog(log, "Client oversized-test closed its connection");
        client.disConnect();
    }
}
