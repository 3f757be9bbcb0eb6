// Stand-in for the Forge maven server (files.minecraftforge.net), which no machine here reaches.
// It serves the files under a root folder on localhost: java stubs/ForgeMaven.java <root folder> <port>
// Point the program's download at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ForgeMaven {
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + root + " on localhost:" + args[1]);
    }
}
