/*
 * Handles each incoming MQTT message type for a channel. Acknowledgements the client receives are
 * only logged. An incoming PUBLISH is passed to the channel's listener and then acknowledged
 * according to its QoS. The QoS 2 handshake is completed by answering PUBREC with PUBREL and
 * PUBREL with PUBCOMP. Every reply is built by reply() from a type, a QoS and a message id.
 */
package onion.mqtt.client;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.util.AttributeKey;

import onion.mqtt.client.listener.IMqttClientMessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClientProcessor {

    final static Logger log = LoggerFactory.getLogger(MqttClientProcessor.class);

    /**
     * The caller's listener, set on each channel by MqttClient.create().
     */
    static final AttributeKey<IMqttClientMessageListener> LISTENER = AttributeKey.valueOf("listener");

    void processConnAck(Channel channel, MqttConnAckMessage message) {
        // The return code is only logged, so a refused CONNECT leaves the channel open with no
        // further action.
        log.debug("connack return code: {}", message.variableHeader().connectReturnCode());
    }

    /**
     * A granted QoS of 128 (0x80) means the subscription was refused.
     */
    void processSubAck(Channel channel, MqttSubAckMessage message) {
        log.debug("suback messageId: {}, granted qos: {}", message.variableHeader().messageId(),
                message.payload().grantedQoSLevels());
    }

    void processUnsubAck(Channel channel, MqttMessage message) {
        log.debug("unsuback messageId: {}", messageId(message));
    }

    void processPublish(Channel channel, MqttPublishMessage message) {
        MqttQoS qos = message.fixedHeader().qosLevel();
        int packetId = message.variableHeader().packetId();
        // The listener runs before any acknowledgement, so if it throws, the exception propagates
        // and no PUBACK or PUBREC is sent. The listener attribute must be present, and create()
        // sets it from the config.
        channel.attr(LISTENER).get().onMessage(channel, message.variableHeader().topicName(), qos, message);
        // A QoS 0 publish gets no reply at all.
        if (qos == MqttQoS.AT_LEAST_ONCE) {
            reply(channel, MqttMessageType.PUBACK, MqttQoS.AT_MOST_ONCE, packetId);
        } else if (qos == MqttQoS.EXACTLY_ONCE) {
            // For QoS 2, the broker is expected to answer this PUBREC with PUBREL, which
            // processPubRel then completes with PUBCOMP.
            reply(channel, MqttMessageType.PUBREC, MqttQoS.AT_MOST_ONCE, packetId);
        }
    }


    void processPubAck(Channel channel, MqttMessage message) {
        log.debug("puback messageId: {}", messageId(message));
    }

    void processPubRec(Channel channel, MqttMessage message) {
        // The MQTT 3.1.1 fixed header of a PUBREL must carry QoS 1, which is why this reply does
        // not use QoS 0 like the other replies.
        reply(channel, MqttMessageType.PUBREL, MqttQoS.AT_LEAST_ONCE, messageId(message));
    }

    void processPubRel(Channel channel, MqttMessage message) {
        reply(channel, MqttMessageType.PUBCOMP, MqttQoS.AT_MOST_ONCE, messageId(message));
    }

    void processPubComp(Channel channel, MqttMessage message) {
        log.debug("pubcomp messageId: {}", messageId(message));
    }

    private static int messageId(MqttMessage message) {
        // The cast holds only for message types whose variable header is a bare message id, which
        // is true of every type passed here.
        return ((MqttMessageIdVariableHeader) message.variableHeader()).messageId();
    }

    /**
     * Sends an acknowledgement that carries only a message id.
     */
    private static void reply(Channel channel, MqttMessageType type, MqttQoS qos, int messageId) {
        // The flags are set to no DUP and no RETAIN, and the message carries no payload.
        channel.writeAndFlush(new MqttMessage(new MqttFixedHeader(type, false, qos, false, 0),
                MqttMessageIdVariableHeader.from(messageId)));
    }
}
