package org.apache.flink.kafka.shaded.org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;

/** Sets up the pipeline of new channels and tracks them in a group that can close them all. */
public abstract class AbstractConnectionInitializer<C extends Channel> extends ChannelInitializer<C> {

    protected final ChannelGroup trackedChannels;

    protected AbstractConnectionInitializer(ChannelGroup trackedChannels) {
        this.trackedChannels = trackedChannels;
    }
}
