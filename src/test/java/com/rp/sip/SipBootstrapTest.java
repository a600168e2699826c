/*
 * Runs the program end to end against a business platform started as a child JVM on port 19000.
 * `start` seeds the route tables and launches the platform. It then captures the
 * `com.rp.sip.SipMsg` logger into `log` and starts the server in-process. Lines the platform
 * prints land in `received`, and lines written to `push` are sent by the platform to every
 * connected client. All tests share this one server, platform and log, and the `z1`/`z2` names
 * make restart and shutdown run last.
 */
package com.rp.sip;

import com.rp.sip.codec.*;
import com.rp.sip.db.mapper.*;
import com.rp.sip.route.*;
import com.rp.sip.utils.*;

import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.*;
import java.nio.charset.Charset;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.*;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.*;

/** Starts, uses, restarts and stops the program, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SipBootstrapTest {

    private static final Charset GBK = Charset.forName("GBK");

    private static final SpringBeanUtils SPRING = SpringBeanUtils.UTILS;

    private static final SipRouteClient client = SPRING.getSpringBeanByType(SipRouteClient.class);

    private static final StringWriter log = new StringWriter();

    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private static PrintStream push;

    private static Process platform;

    @BeforeClass
    public static void start() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(SPRING.getSpringBeanByType(DataSource.class));
        jdbc.update("delete from route_setting where route_host in ('', 'a');delete from route_tran where route_tran_id='a';"
                + "insert into route_setting values ('', '127.0.0.1', ?), ('a', '', 1);"
                + "insert into route_tran values ('a'), ('a')", 19000);
        platform = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BusinessPlatform.java", "19000").start();
        Runtime.getRuntime().addShutdownHook(new Thread(platform::destroy));
        push = new PrintStream(platform.getOutputStream(), true);
        new Thread(() -> new BufferedReader(new InputStreamReader(platform.getInputStream())).lines().forEach(received::add)).start();
        // Waits for the platform's first line, its listening message, so the server does not
        // connect before the port is open.
        received.take();
        // The writer accumulates output across tests, so checks use `contains` on the whole text.
        WriterAppender appender = WriterAppender.createAppender(null, null, log, "log", false, true);
        appender.start();
        ((Logger) LogManager.getLogger("com.rp.sip.SipMsg")).addAppender(appender);
        SipBootstrap.main(new String[0]);
    }

    /**
     * Returns the body text of the next platform line, or null after `millis` with nothing new,
     * which lets tests assert silence.
     */
    private static String next(long millis) throws InterruptedException {
        String line = received.poll(millis, TimeUnit.MILLISECONDS);
        return line == null ? null : line.replace("received: ", "");
    }

    @Test
    public void a_startupSendsOneEmptyFrameAndLogsTheReply() throws Exception {
        // Expects the empty body sent at startup, and 500 ms of silence afterwards shows it was
        // sent only once.
        assertEquals("", next(5000));
        assertNull(next(500));
        assertTrue(log.toString().contains("收到业务平台响应:\n"));
    }

    @Test
    public void framesCountGbkBytesHoweverTheyAreSplit() {
        EmbeddedChannel channel = new EmbeddedChannel(new LengthFieldPrepender(8, false, "GBK"), new LengthFieldByteToMessageDecoder(8, 0, "GBK"));
        channel.writeOutbound(Unpooled.copiedBuffer("中文", GBK));
        assertEquals("00000004中文", channel.<ByteBuf>readOutbound().toString(GBK));
        // The 8-byte header is split across two buffers, so the decoder waits, then emits `中文`,
        // then an empty frame from the trailing header `00000000`.
        channel.writeInbound(Unpooled.copiedBuffer("0000000", GBK), Unpooled.copiedBuffer("4中文00000000", GBK));
        assertEquals("中文", channel.<ByteBuf>readInbound().toString(GBK));
        assertEquals("", channel.<ByteBuf>readInbound().toString(GBK));
    }

    @Test
    public void getSipRouteClientOnlyForARouteInRouteTran() {
        assertSame(client, RouteUtils.UTILS.getSipRouteClient("a"));
        // Route `"b"` has no `route_tran` rows, so no client is returned for it.
        assertNull(RouteUtils.UTILS.getSipRouteClient("b"));
    }

    @Test
    public void hostCallBackGivesNullWhenNothingArrivesInTime() throws Exception {
        // Nothing completes the callback on a bare channel, so after 100 ms the result is null.
        assertNull(new HostCallBack(new EmbeddedChannel(), 100L).getResponseByteBuf());
    }

    @Test
    public void queriesGiveTheMatchingRows() {
        RouteSettingDAO settings = SPRING.getSpringBeanByType(RouteSettingDAO.class);
        assertEquals(1, settings.querySetting("a").get("route_port"));
        assertEquals(2, SPRING.getSpringBeanByType(RouteTranDAO.class).queryTran("a").size());
    }

    @Test
    public void receiveMsgLogsAFramePushedByThePlatform() throws Exception {
        // Pushing every 200 ms means a frame arrives whenever `receiveMsg` starts waiting.
        ScheduledFuture<?> pushing = Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(() -> push.println("pushed"), 0, 200, TimeUnit.MILLISECONDS);
        client.receiveMsg();
        pushing.cancel(false);
        assertTrue(log.toString().contains("收到业务平台响应:pushed\n"));
    }

    @Test
    public void sendAndReceiveMsgSendsTheBodyOnceAndLogsTheReply() throws Exception {
        client.sendAndReceiveMsg(Unpooled.copiedBuffer("hello", GBK));
        assertEquals("hello", next(5000));
        // Silence after the echo shows the body was sent once.
        assertNull(next(500));
        assertTrue(log.toString().contains("收到业务平台响应:hello\n"));
    }

    @Test(timeout = 20000)
    public void sendMsgNineTimesReachesThePlatform() throws Exception {
        for (int i = 0; i < 9; i++) {
            client.sendMsg(Unpooled.copiedBuffer("msg", GBK));
        }
        for (int i = 0; i < 9; i++) {
            assertEquals("msg", next(5000));
        }
    }

    @Test(timeout = 60000)
    public void z1_restartSendsAnotherEmptyFrame() throws Exception {
        // Client mode in the same JVM reaches the registry that `start` created, and the restart
        // triggers another empty frame.
        SipBootstrap.main(new String[] {"restart"});
        assertEquals("", next(5000));
        platform.destroy();
        platform.waitFor();
        Thread.sleep(1000);
        // With the platform stopped, there is no assertion: these calls only have to return within
        // the 60-second timeout.
        SipBootstrap.main(new String[] {"restart"});
        client.sendMsg(Unpooled.copiedBuffer("msg", GBK));
        client.receiveMsg();
    }

    @Test(timeout = 60000)
    public void z2_shutdownUnbindsTheController() throws Exception {
        SipBootstrap.main(new String[] {"shutdown"});
        // The lookup uses port 1099 directly, so it reaches the server's registry only when
        // `rmi.port` resolves to 1099.
        assertThrows(NotBoundException.class, () -> LocateRegistry.getRegistry(1099).lookup(SipBootstrap.NAME));
    }
}
