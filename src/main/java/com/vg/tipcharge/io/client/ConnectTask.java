/*
 * Runs on the thread that ChargeConnection.connect() starts: it installs the ping task on the
 * timer, builds an NIO client whose pipeline comes from PipelineFactory, starts connecting and
 * attaches the login listener. It then stores the channel in the owner, hooks the close listener
 * and blocks until the channel closes, after which it releases the bootstrap's thread pools.
 */
package com.vg.tipcharge.io.client;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.ChannelFuture;

final class ConnectTask implements Runnable {
	final ChargeConnection owner;
	
	ConnectTask(ChargeConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory());
		owner.timer.setTask(owner.pingTask);
		bootstrap.setPipelineFactory(new PipelineFactory(this));
		final ChannelFuture future = bootstrap.connect(new InetSocketAddress(owner.host, owner.port));
		future.addListener(owner.loginListener);
		owner.channel = future.getChannel();
		ChannelFuture cf = owner.channel.getCloseFuture();
		cf.addListener(owner.closeListener);
		// blocks until the connection is closed
		cf.awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}
}
