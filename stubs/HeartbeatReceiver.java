// Stand-in for the heartbeat server, which is outside this project and not rebuilt here.
// Run: java stubs/HeartbeatReceiver.java 8080
// It prints the body of each POST on one line to standard output and answers 200; any other
// method gets 405.

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in heartbeat server on the JDK's HttpServer.
 */
public class HeartbeatReceiver
{
    /**
     * Starts the receiver on localhost at the port given as the first argument.
     */
    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            if ("POST".equals(exchange.getRequestMethod()))
            {
                try (InputStream in = exchange.getRequestBody())
                {
                    System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\R", " "));
                }
                exchange.sendResponseHeaders(200, -1);
            }
            else
            {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
