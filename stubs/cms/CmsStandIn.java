// Stand-in for the CMS, the server that commands the displays (not rebuilt here). It serves a
// folder that the user fills (display.json, schedule.json, library/) over plain HTTP on loopback,
// writes what the player sends under the folder's out/, refuses every licence request, and
// publishes each line typed on its standard input, and {"action":"H"} every 30 s, on XMR.
// Usage: CmsStandIn FOLDER PORT XMR_ADDRESS XMR_CHANNEL
package cms;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CmsStandIn {

    public static HttpServer serve(File folder, int port) throws IOException {
        File out = new File(folder, "out");
        out.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] request = ByteStreams.toByteArray(exchange.getRequestBody());
            byte[] body = new byte[0];
            int code = 200;
            try {
                if (path.equals("/register")) {
                    body = Files.toByteArray(new File(folder, "display.json"));
                } else if (path.equals("/schedule")) {
                    body = Files.toByteArray(new File(folder, "schedule.json"));
                } else if (path.equals("/files")) {
                    StringBuilder files = new StringBuilder();
                    for (File file : new File(folder, "library").listFiles())
                        files.append(files.length() == 0 ? "[" : ",").append("{\"name\":\"").append(file.getName())
                                .append("\",\"md5\":\"").append(Files.asByteSource(file).hash(Hashing.md5())).append("\"}");
                    body = (files.length() == 0 ? "[]" : files + "]").getBytes();
                } else if (path.startsWith("/file/")) {
                    body = Files.toByteArray(new File(new File(folder, "library"), new File(path).getName()));
                } else if (path.equals("/status") || path.equals("/log")) {
                    Files.asByteSink(new File(out, path.substring(1) + ".txt"), FileWriteMode.APPEND).write((new String(request) + "\n").getBytes());
                } else if (path.equals("/screenshot")) {
                    Files.write(request, new File(out, "screenshot.jpg"));
                } else {
                    code = path.equals("/licence") ? 403 : 404;
                }
            } catch (IOException e) {
                code = 404;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Publish each line read as an XMR message [channel, line], and a heartbeat every 30 s
     */
    public static void publish(String address, String channel, BufferedReader input) throws IOException {
        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket publisher = zmq.createSocket(SocketType.PUB);
            publisher.bind(address);
            ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
            heartbeat.scheduleAtFixedRate(() -> send(publisher, channel, "{\"action\":\"H\"}"), 30, 30, TimeUnit.SECONDS);
            String line;
            while ((line = input.readLine()) != null)
                send(publisher, channel, line);
            heartbeat.shutdownNow();
        }
    }

    private static synchronized void send(ZMQ.Socket publisher, String channel, String message) {
        publisher.sendMore(channel);
        publisher.send(message);
    }

    public static void main(String[] args) throws IOException {
        serve(new File(args[0]), Integer.parseInt(args[1]));
        publish(args[2], args[3], new BufferedReader(new InputStreamReader(System.in)));
    }
}
