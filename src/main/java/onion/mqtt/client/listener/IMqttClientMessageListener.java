/*
 * Callback that receives each incoming PUBLISH along with its channel, topic name and QoS.
 */
package onion.mqtt.client.listener;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

public interface IMqttClientMessageListener {

    void onMessage(Channel channel, String topicName, MqttQoS qos, MqttPublishMessage message);

}
