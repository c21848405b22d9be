// Stand-in for the time server that AtomicClock queries (www.timesource.example), which can't be
// reached here. It answers a GET of /apps/clock/clock.php with the current UTC time "HH:MM:SS" from
// this machine's clock. The MIDlet reaches it as its HTTP proxy, so the request line carries the
// absolute URI; the path is the same either way. Run: java stubs/TimeServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TimeServer {

 public static void main(String[] args) throws Exception {
   HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
   server.createContext("/apps/clock/clock.php", TimeServer::answer);
   server.start();
 }

 private static void answer(HttpExchange exchange) throws java.io.IOException {
   byte[] body = LocalTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH:mm:ss")).getBytes();
   exchange.sendResponseHeaders(200, body.length);
   try (OutputStream out = exchange.getResponseBody()) {
     out.write(body);
   }
 }

}
