/*
 * Splits inbound bytes into frames whose header is `lengthFieldLength` bytes of decimal text in
 * `charset`. The value in the header plus `lengthAdjustment` gives the body size. For example,
 * with width 8 and adjustment 0, the input `00000004中文` in GBK needs 8 + 4 = 12 bytes and yields
 * the 4-byte body.
 */
package com.rp.sip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.Charset;
import java.util.List;

public class LengthFieldByteToMessageDecoder extends ByteToMessageDecoder {

    private final int lengthFieldLength;

    private final int lengthAdjustment;

    private final Charset charset;

    public LengthFieldByteToMessageDecoder(int lengthFieldLength, int lengthAdjustment, String charset) {
        this.lengthFieldLength = lengthFieldLength;
        this.lengthAdjustment = lengthAdjustment;
        this.charset = Charset.forName(charset);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (in.readableBytes() >= lengthFieldLength) {
            // The header is read at an absolute index, so the reader index stays put. While the
            // body is incomplete, nothing is consumed, and the header is parsed again when more
            // bytes arrive. `trim` accepts space-padded headers.
            int length = Integer.parseInt(in.toString(in.readerIndex(), lengthFieldLength, charset).trim()) + lengthAdjustment;
            if (in.readableBytes() >= lengthFieldLength + length) {
                // The retained slice shares memory with the accumulated input and outlives its
                // release, so whoever receives it must release it.
                out.add(in.skipBytes(lengthFieldLength).readRetainedSlice(length));
            }
        }
    }
}
