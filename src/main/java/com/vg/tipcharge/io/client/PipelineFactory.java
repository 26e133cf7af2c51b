package com.vg.tipcharge.io.client;

import org.jboss.netty.channel.DefaultChannelPipeline;
import org.jboss.netty.channel.q;
import org.jboss.netty.channel.t;
import org.jboss.netty.channel.v;
import org.jboss.netty.util.internal.n;

final class PipelineFactory implements v {
	final ConnectTask owner;
	
	PipelineFactory(ConnectTask owner) {
		this.owner = owner;
	}

	@Override
	public final t a() {
		// Order matters: ResponseDecoder must build a CodedMessage before ResponseHandler casts to
		// it. The loop stops at the first null entry, so any later entries would be skipped.
		q[] encoders = new q[] {
			new ResponseDecoder(),
			new ResponseHandler(owner.owner.listener, owner.owner.timer),
			new PacketEncoder()
		};
		t pipeline = new DefaultChannelPipeline();
		for (int i = 0; i < encoders.length; ++i) {
			q decoder = encoders[i];
			if (decoder == null) {
				break;
			}
			pipeline.a(n.toString(i), decoder);
		}
		return pipeline;
	}

}
