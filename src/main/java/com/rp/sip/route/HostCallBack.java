/*
 * Hands one reply body from the channel's read path to a thread waiting for it. The constructor
 * stores the instance in the channel attribute `KEY`, replacing any earlier one, so it must run
 * before the reply can arrive. `ReceiveMsgHandler` completes the future, and `getResponseByteBuf`
 * waits at most `timeout` milliseconds, returning null if nothing came.
 */
package com.rp.sip.route;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the next body that ReceiveMsgHandler reads on the channel.
 */
public class HostCallBack {

    public static final AttributeKey<HostCallBack> KEY = AttributeKey.valueOf("HostCallBack");

    private final CompletableFuture<ByteBuf> response = new CompletableFuture<>();

    private final long timeout;

    public HostCallBack(Channel channel, long timeout) {
        this.timeout = timeout;
        channel.attr(KEY).set(this);
    }

    /**
     * Returns false once the future is done, whether with a body or with the null set on timeout.
     * In that case the caller still owns `body`.
     */
    public boolean setResponseByteBuf(ByteBuf body) {
        return response.complete(body);
    }

    public ByteBuf getResponseByteBuf() throws InterruptedException {
        try {
            return response.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            // A body that came meanwhile is still taken.
            response.complete(null);
            return response.getNow(null);
        }
    }
}
