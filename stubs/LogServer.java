/* Stand-in for the log endpoint https://app.example/api/log: prints each report, one a line. */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LogServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean report = exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().equals("/api/log");
            if (report) System.out.println(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(report ? 204 : 404, -1);
            exchange.close();
        });
        server.start();
    }
}
