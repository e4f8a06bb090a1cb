/*
 * Maintains one MQTT 3.1.1 client connection over Netty and the set of topics it should be
 * subscribed to. A caller builds it with a config, calls create() to set up the bootstrap, then
 * calls connect(). connect() retries every 3 seconds until the TCP connect succeeds, then sends
 * CONNECT and replays every remembered subscription. The topics map, the volatile channel and the
 * message id counter are shared between caller threads and the event loop.
 */
package onion.mqtt.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClient {

    final static Logger log = LoggerFactory.getLogger(MqttClient.class);

    private final EventLoopGroup eventLoopGroup;
    private final Bootstrap bootstrap;
    private final MqttClientConfig config;
    /**
     * The connected channel, set once the TCP connect succeeds.
     */
    private volatile Channel channel;
    /**
     * The subscribed topics, sent once the connection is up.
     */
    private final Map<String, MqttQoS> topics = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first id handed out is 1 and 0 is never used.
     */
    private final AtomicInteger messageId = new AtomicInteger();

    public MqttClient(MqttClientConfig config) {
        this.config = config;
        // The client owns this group, and disConnect() shuts it down together with every channel
        // it runs.
        this.eventLoopGroup = new NioEventLoopGroup();
        this.bootstrap = new Bootstrap();
    }


    public MqttClient create() {
        MqttClientChannelInitializer channelInitializer = new MqttClientChannelInitializer();
        bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .attr(MqttClientProcessor.LISTENER, this.config.getListener())
                .handler(channelInitializer);
        return this;
    }

    public void connect() {
        // Relies on create() having already set the group, channel type and handler on the
        // bootstrap.
        this.reconnect(config.getHost(), config.getPort());
    }


    /**
     * Before the connection is up, the topic is only kept, and sent once connected.
     */
    public void subscribe(String topicName, MqttQoS qos) {
        // The topic is stored before the channel check, so the reconnect path can send it later
        // even when no channel exists yet.
        this.topics.put(topicName, qos);
        if (this.channel != null) {
            this.channel.writeAndFlush(MqttMessageBuilders.subscribe()
                    .addSubscription(qos, topicName)
                    .messageId(this.nextMessageId())
                    .build());
        }
    }

    public void unsubscribe(String topicName) {
        this.topics.remove(topicName);
        if (this.channel != null) {
            this.channel.writeAndFlush(MqttMessageBuilders.unsubscribe()
                    .addTopicFilter(topicName)
                    .messageId(this.nextMessageId())
                    .build());
        }
    }

    /**
     * Runs from 1 to 65535, then wraps to 1.
     */
    private int nextMessageId() {
        // Tracing the update: 0 becomes 1, 65534 becomes 65535, and 65535 becomes 65535 % 65535 +
        // 1 = 1.
        return this.messageId.updateAndGet(id -> id % 65535 + 1);
    }


    public void disConnect() {
        // The shutdown runs asynchronously, so this log line can appear before the sockets are
        // actually closed.
        this.eventLoopGroup.shutdownGracefully();
        log.debug("disconnect success.");
    }



    private void reconnect(String host, Integer port) {
        this.bootstrap.remoteAddress(host, port);
        // The connect runs asynchronously, and its outcome is only seen in the listener below.
        final ChannelFuture channelFuture = this.bootstrap.connect();
        channelFuture.addListener((ChannelFutureListener) future -> {
            if (future.cause() != null) {
                log.debug("connect server: {}, port: {} fail.", host, port);
                // retry the connection after a fixed delay
                future.channel().eventLoop().schedule(() -> this.reconnect(host, port), 3, TimeUnit.SECONDS);
            } else {
                log.debug("connect server: {}, port: {} success.", host, port);
                // The channel is stored before anything is written, so subscribe() calls made from
                // now on write directly to it.
                this.channel = future.channel();
                // The clean session flag asks the broker to keep no earlier state, and a
                // keep-alive of 0 turns MQTT keep-alive off.
                this.channel.writeAndFlush(MqttMessageBuilders.connect()
                        .protocolVersion(MqttVersion.MQTT_3_1_1)
                        .cleanSession(true)
                        .clientId(this.config.getClientId())
                        .keepAlive(0)
                        .build());
                // Each stored topic becomes its own SUBSCRIBE with a new id, written after CONNECT
                // on the same channel so the broker receives CONNECT first.
                this.topics.forEach(this::subscribe);
            }
        });
    }
}
