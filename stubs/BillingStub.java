/*
 * Stand-in for the billing server behind the activation dialog's WAP proxy (not the real
 * service): a small HTTP server on loopback that logs each activation request and answers it
 * unpaid, a code that PayManager.activate turns into its failure message.
 * Start: java stubs/BillingStub.java [port]   (default 18080); the game reaches it with
 * -Dwap.proxy=127.0.0.1:<port>.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BillingStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("activation request " + exchange.getRequestURI()
                    + " X-Online-Host: " + exchange.getRequestHeaders().getFirst("X-Online-Host"));
            byte[] body = "result=0".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("billing stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
