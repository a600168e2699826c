// Stand-in for the business platform (业务平台), run as: java stubs/BusinessPlatform.java PORT
// On loopback, in 8-digit GBK length frames, it prints and echoes each frame it receives, and sends
// each line of its standard input to every client.

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BusinessPlatform {

    static final List<OutputStream> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalSocketAddress());
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in, UTF_8)).lines()
                .forEach(line -> clients.forEach(out -> send(out, line.getBytes(UTF_8))))).start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            clients.add(s.getOutputStream());
            for (byte[] length = new byte[8]; ; ) {
                in.readFully(length);
                byte[] body = new byte[Integer.parseInt(new String(length, "GBK").trim())];
                in.readFully(body);
                System.out.println("received: " + new String(body, UTF_8));
                send(s.getOutputStream(), body);
            }
        } catch (IOException e) {
            System.err.println("connection closed: " + e);
        }
    }

    static synchronized void send(OutputStream out, byte[] body) {
        try {
            out.write(String.format("%08d", body.length).getBytes("GBK"));
            out.write(body);
        } catch (IOException e) {
            clients.remove(out);
        }
    }
}
