package onion.mqtt.client;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Called from the inbound handler on the channel's event loop, one method per message type.
 * Blocking here stalls all I/O on that loop.
 */
public class MqttClientProcessor {

    final static Logger log = LoggerFactory.getLogger(MqttClientProcessor.class);

    void processConnAck(Channel channel, MqttConnAckMessage message) {
        log.debug("connack return code: {}", message.variableHeader().connectReturnCode());
    }

    void processSubAck(Channel channel, MqttSubAckMessage message) {
    }

    void processUnsubAck(Channel channel, MqttMessage message) {
    }

    /**
     * The payload buffer is released after this returns.
     */
    void processPublish(Channel channel, MqttPublishMessage message) {
    }


    void processPubAck(Channel channel, MqttMessage message) {
    }

    void processPubRec(Channel channel, MqttMessage message) {
    }

    void processPubRel(Channel channel, MqttMessage message) {
    }

    void processPubComp(Channel channel, MqttMessage message) {
    }
}
