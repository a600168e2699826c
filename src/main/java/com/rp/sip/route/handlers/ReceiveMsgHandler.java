/*
 * Passes each inbound message to the `HostCallBack` stored on the channel. It releases the message
 * when no callback is present or when the callback is already done.
 */
package com.rp.sip.route.handlers;

import com.rp.sip.route.HostCallBack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

/**
 * Hands each body to the HostCallBack waiting on the channel, if any.
 */
public class ReceiveMsgHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // `getAndSet(null)` detaches the callback, so one callback receives at most one body, and
        // later bodies are released.
        HostCallBack callBack = ctx.channel().attr(HostCallBack.KEY).getAndSet(null);
        if (callBack == null || !callBack.setResponseByteBuf((ByteBuf) msg)) {
            ReferenceCountUtil.release(msg);
        }
    }
}
