/*
 * Builds a new pipeline for each channel: incoming bytes pass ResponseDecoder and then
 * ResponseHandler, and writes pass PacketEncoder, the only downstream handler. Each pipeline gets
 * its own ResponseHandler, which shares the connection's listener and timer.
 */
package com.vg.tipcharge.io.client;

import org.jboss.netty.channel.DefaultChannelPipeline;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.util.internal.ConversionUtil;

final class PipelineFactory implements ChannelPipelineFactory {
	final ConnectTask owner;
	
	PipelineFactory(ConnectTask owner) {
		this.owner = owner;
	}

	@Override
	public final ChannelPipeline getPipeline() {
		ChannelHandler[] handlers = new ChannelHandler[] {
			new ResponseDecoder(),
			new ResponseHandler(owner.owner.listener, owner.owner.timer),
			new PacketEncoder()
		};
		ChannelPipeline pipeline = new DefaultChannelPipeline();
		for (int i = 0; i < handlers.length; ++i) {
			ChannelHandler handler = handlers[i];
			if (handler == null) {
				break;
			}
			// Handlers are named by their index, "0" to "2".
			pipeline.addLast(ConversionUtil.toString(i), handler);
		}
		return pipeline;
	}

}
