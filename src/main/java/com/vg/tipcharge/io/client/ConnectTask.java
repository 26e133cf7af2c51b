package com.vg.tipcharge.io.client;

import java.net.InetSocketAddress;

import org.jboss.netty.a.b;
import org.jboss.netty.channel.a.a.k;
import org.jboss.netty.channel.l;

final class ConnectTask implements Runnable {
	final ChargeConnection owner;
	
	ConnectTask(ChargeConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		b bootstrap = new b(new k());
		// The ping task must be set before any reply arrives, because ResponseHandler restarts the
		// timer on every acknowledgement.
		owner.timer.setTask(owner.pingTask);
		bootstrap.a(new PipelineFactory(this));
		final l future = bootstrap.a(new InetSocketAddress(owner.host, owner.port));
		future.a(owner.loginListener);
		owner.channel = future.c();
		l cf = owner.channel.h();
		cf.a(owner.closeListener);
		// blocks until the connection is closed
		cf.g();
		// Reached only after the channel has closed.
		bootstrap.d();
	}
}
