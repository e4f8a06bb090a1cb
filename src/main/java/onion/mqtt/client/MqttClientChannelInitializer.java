/*
 * Builds each new socket's pipeline in this order: an MQTT decoder, an MQTT encoder, and then the
 * handler that dispatches decoded messages.
 */
package onion.mqtt.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

public class MqttClientChannelInitializer extends ChannelInitializer<SocketChannel> {
    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        MqttClientInboundHandler handler = new MqttClientInboundHandler();
        // The decoder is limited to 8192 bytes per message, and a message that fails to decode
        // reaches the handler marked as failed.
        socketChannel.pipeline().addLast("decoder", new MqttDecoder(8192));
        socketChannel.pipeline().addLast("encoder", MqttEncoder.INSTANCE);
        socketChannel.pipeline().addLast(handler);
    }
}
