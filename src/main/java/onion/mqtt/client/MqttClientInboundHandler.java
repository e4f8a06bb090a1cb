/*
 * Receives each decoded MQTT message, drops null messages, and closes the connection when decoding
 * failed. It then passes each remaining message to the MqttClientProcessor method for its type.
 * Because SimpleChannelInboundHandler releases the message after channelRead0 returns, a listener
 * that needs the payload later must copy it.
 */
package onion.mqtt.client;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

import org.apache.commons.lang3.ObjectUtils;

@ChannelHandler.Sharable
public class MqttClientInboundHandler extends SimpleChannelInboundHandler<MqttMessage> {

    /**
     * The processor holds no state, so one instance per handler is enough.
     */
    private final MqttClientProcessor processor = new MqttClientProcessor();


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MqttMessage message) throws Exception {
        // ObjectUtils.isEmpty is true here only for null, because MqttMessage is not a string,
        // array or collection.
        if (ObjectUtils.isEmpty(message)) {
            return;
        }
        // The decoder discards everything after a bad message, so the connection is of no more use.
        if (message.decoderResult().isFailure()) {
            ctx.close();
            return;
        }
        MqttFixedHeader mqttFixedHeader = message.fixedHeader();
        // Each cast below matches the class the decoder builds for that message type.
        switch (mqttFixedHeader.messageType()) {
            case CONNACK:
                processor.processConnAck(ctx.channel(), (MqttConnAckMessage) message);
                break;
            case SUBACK:
                processor.processSubAck(ctx.channel(), (MqttSubAckMessage) message);
                break;
            case UNSUBACK:
                processor.processUnsubAck(ctx.channel(), message);
                break;
            case PUBLISH:
                processor.processPublish(ctx.channel(), (MqttPublishMessage) message);
                break;
            case PUBACK:
                processor.processPubAck(ctx.channel(), message);
                break;
            case PUBREC:
                processor.processPubRec(ctx.channel(), message);
                break;
            case PUBREL:
                processor.processPubRel(ctx.channel(), message);
                break;
            case PUBCOMP:
                processor.processPubComp(ctx.channel(), message);
                 break;
            // Other types, such as PINGRESP, are ignored.
            default:
                break;
        }

    }

}
