/*
 * Encodes an outbound buffer as its length, written as zero-padded decimal exactly
 * `lengthFieldLength` digits wide in `charset`, followed by the bytes themselves. With
 * `lengthIncludesLengthField` set, the header width is added to the length. For example, a 4-byte
 * body with width 8 gives `00000004`, or `00000012` when the flag is set.
 */
package com.rp.sip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.Charset;

public class LengthFieldPrepender extends MessageToByteEncoder<ByteBuf> {

    private final int lengthFieldLength;

    private final boolean lengthIncludesLengthField;

    private final Charset charset;

    public LengthFieldPrepender(int lengthFieldLength, boolean lengthIncludesLengthField, String charset) {
        this.lengthFieldLength = lengthFieldLength;
        this.lengthIncludesLengthField = lengthIncludesLengthField;
        this.charset = Charset.forName(charset);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int length = msg.readableBytes() + (lengthIncludesLengthField ? lengthFieldLength : 0);
        // Writing `msg` advances its reader index.
        out.writeBytes(String.format("%0" + lengthFieldLength + "d", length).getBytes(charset)).writeBytes(msg);
    }
}
