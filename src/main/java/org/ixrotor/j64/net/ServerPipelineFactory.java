/*
 * Netty calls getPipeline for each accepted connection, building a fresh ServerHandler every time.
 * Incoming bytes pass the decoder on their way to the handler, and messages the handler writes
 * pass the encoder.
 */
package org.ixrotor.j64.net;

import org.ixrotor.j64.net.codec.Codecs;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

/**
 * Decoder, encoder, then the server handler, named "handler".
 */
final class ServerPipelineFactory implements ChannelPipelineFactory {

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", Codecs.getDecoder());
        pipeline.addLast("encoder", Codecs.getEncoder());
        pipeline.addLast("handler", new ServerHandler());
        return pipeline;
    }
}
