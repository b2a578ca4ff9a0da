// A plain stand-in for the game's own server (not the real one), on 127.0.0.1 only. It serves
// the push feed from a file (edit the file to send a new push), the push icon from a file, and
// prints every request it receives: the form fields of a poll or a confirmation, the byte count
// of a save. Run from the project's root:
//   java stubs/gameserver/GameServer.java [port] [push.json] [icon.png]
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    /** Every request as printed: "METHOD /path fields" or "POST /save N bytes". */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path push = Paths.get(args.length > 1 ? args[1] : "stubs/push.json");
        Path icon = Paths.get(args.length > 2 ? args[2] : "src/main/res/drawable/ic_notification.png");
        start(port, push, icon);
        System.out.println("game server stand-in on http://127.0.0.1:" + port + " (/push, /confirm, /save, /icon.png)");
    }

    /** Port 0 takes a free one: getAddress().getPort() of the result tells which. */
    public static HttpServer start(int port, Path pushFile, Path iconFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String line = exchange.getRequestMethod() + " " + path + " "
                    + (path.equals("/save") ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8));
            received.add(line);
            System.out.println(line);

            int status = 200;
            byte[] answer;
            switch (path) {
                case "/push": answer = Files.readAllBytes(pushFile); break;
                case "/icon.png": answer = Files.readAllBytes(iconFile); break;
                case "/confirm": case "/save": answer = "ok".getBytes(StandardCharsets.UTF_8); break;
                default:
                    status = 404;
                    answer = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }
}
