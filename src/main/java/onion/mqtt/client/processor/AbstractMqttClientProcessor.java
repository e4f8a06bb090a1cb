/*
 * Generic base for a processor that handles one message subclass, given as T, on a channel through
 * process().
 */
package onion.mqtt.client.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMqttClientProcessor<T extends MqttMessage> {

    final static Logger log = LoggerFactory.getLogger(AbstractMqttClientProcessor.class);

    public abstract void process(Channel channel, T message);

}
