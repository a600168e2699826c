/*
 * Exchanges length-framed messages over TCP with one host whose IP and port come from the
 * route_setting table. The event loop group, bootstrap and channel pool are static, so every
 * instance shares one pool of at most eight connections. init must run before any send or receive,
 * because it alone creates that pool. Each exchange borrows a channel, writes and/or waits for a
 * reply through HostCallBack, returns the channel, then logs and frees the reply.
 */
package com.rp.sip.route;

import com.rp.sip.codec.LengthFieldByteToMessageDecoder;
import com.rp.sip.codec.LengthFieldPrepender;
import com.rp.sip.db.mapper.RouteSettingDAO;
import com.rp.sip.route.handlers.ReceiveMsgHandler;
import com.rp.sip.utils.CommonUtils;
import com.rp.sip.utils.SpringBeanUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SipRouteClient {

    /**
     * Shared by every instance, so shutdownGracefully stops it for every client in the process.
     */
    private static EventLoopGroup group=new NioEventLoopGroup(64);

    private static Bootstrap bootstrap=new Bootstrap();

    private Logger loggerMsg = LogManager.getLogger("com.rp.sip.SipMsg");

    private Logger logger = LogManager.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Null until init runs, and a second call to init replaces it with a new pool.
     */
    private static FixedChannelPool pool=null;

    public void init(){
        // Assumes the row exists and holds route_ip as a String and route_port as an Integer;
        // otherwise the cast or the unboxing fails here.
        Map<String, Object> routeSetting = getRouteSetting();
        bootstrap
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000)
                .remoteAddress((String) routeSetting.get("route_ip"), (Integer) routeSetting.get("route_port"));

        // At most 8 channels, each with the pipeline below.
        pool=new FixedChannelPool(bootstrap, new ChannelPoolHandler() {
            @Override
            public void channelReleased(Channel ch) throws Exception {

            }

            @Override
            public void channelAcquired(Channel ch) throws Exception {

            }

            @Override
            public void channelCreated(Channel ch) throws Exception {
                // Outbound writes pass only through the prepender, while inbound reads go through
                // the decoder, then the 30-second read timeout, then ReceiveMsgHandler.
                ch.pipeline().addLast(new LengthFieldPrepender(8, false, "GBK"));
                ch.pipeline().addLast(new LengthFieldByteToMessageDecoder(8, 0, "GBK"));
                // Closes the channel after 30 seconds with no reads, so an idle pooled connection
                // drops and must be reopened on a later acquire.
                ch.pipeline().addLast(new ReadTimeoutHandler(30L, TimeUnit.SECONDS));
                ch.pipeline().addLast(new ReceiveMsgHandler());
            }
        },8);
    }



    private Map<String, Object> getRouteSetting() {
       return SpringBeanUtils.UTILS.getSpringBeanByType(RouteSettingDAO.class).querySetting("");
    }


    /**
     *  只发不收的协议
     */
    public void sendMsg(ByteBuf msg)  {
        // A null channel means acquisition failed and was already logged, so the message is
        // dropped without any error reaching the caller.
        Channel future = getChannelFromPool();
        if(future==null) return;
        // The write only queues the bytes; the flush then sends them.
        future.write(msg);
        future.flush();
        pool.release(future);
    }



    /**
     * 发、收协议
     */
    public void sendAndReceiveMsg(ByteBuf msg) throws InterruptedException {
        Channel future = getChannelFromPool();
        if(future==null) return;
        // Waits up to 30000 ms for the reply; a null result means none arrived.
        // Set before the write, so that a quick reply is not lost.
        HostCallBack callBack=new HostCallBack(future,30000L);
        future.write(msg);
        future.flush();
        ByteBuf respMsg=callBack.getResponseByteBuf();
        pool.release(future);
        if(respMsg==null){
            logger.error("接收业务平台响应失败!!!");
            loggerMsg.error("接到业务平台响应失败!!!");
            return;
        }
        logger.info("收到业务平台响应:"+respMsg.toString(Charset.forName("UTF-8")));
        loggerMsg.info("收到业务平台响应:"+respMsg.toString(Charset.forName("UTF-8")));
        // This method owns the reply buffer and frees it once it is logged; on the null path there
        // is nothing to free.
        respMsg.release();
    }


    /**
     * 只收不发的协议
     */
    public void receiveMsg() throws InterruptedException {
        Channel future = getChannelFromPool();
        if(future==null) return;
        HostCallBack callBack=new HostCallBack(future,30000L);
        ByteBuf respMsg=callBack.getResponseByteBuf();
        // Released after the wait, so no other caller takes the reply.
        pool.release(future);
        if(respMsg==null){
            logger.error("接收业务平台响应失败!!!");
            loggerMsg.error("接到业务平台响应失败!!!");
            return;
        }
        logger.info("收到业务平台响应:"+respMsg.toString(Charset.forName("UTF-8")));
        loggerMsg.info("收到业务平台响应:"+respMsg.toString(Charset.forName("UTF-8")));
        respMsg.release();
    }

    public Channel getChannelFromPool()  {
        Channel future=null;
        try {
            // Blocks until one of the eight channels is free or a new connection completes; a
            // failed connect or an interrupt is logged, and null is returned.
            future = pool.acquire().get();
        } catch (InterruptedException | ExecutionException e) {
            CommonUtils.getCommonUtils().printExceptionFormat(logger, e);
        }
        return future;
    }

    public void shutdownGracefully(){
        group.shutdownGracefully();
    }

    public void startup()  {
        try {
            // Runs one request and reply with a zero-length body, which makes the pool open its
            // first connection; a missing reply is only logged.
            sendAndReceiveMsg(Unpooled.copiedBuffer(new byte[0]));
        } catch (InterruptedException e) {
            CommonUtils.getCommonUtils().printExceptionFormat(logger, e);
        }
    }
}
