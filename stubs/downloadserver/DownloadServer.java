/*
 * Stand-in for the download server that Installer reaches at http://downloads.example/launcherJ/.
 * It serves one folder as Installer asks for it: launcher.jar, checksum.php (the MD5 of that
 * launcher.jar), libraries/generateXml.php (the files in libraries/ with their MD5s) and
 * libraries/<name>; 404 for anything else. Every answer is computed from the files when asked.
 * Installer reaches it as its HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * Start: java stubs/downloadserver/DownloadServer.java FOLDER PORT
 */
package downloadserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public class DownloadServer {

    private static final String ROOT = "/launcherJ/";

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith(ROOT) ? answer(folder, path.substring(ROOT.length())) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] answer(File folder, String name) throws IOException {
        if (name.equals("checksum.php")) {
            return md5(new File(folder, "launcher.jar")).getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals("libraries/generateXml.php")) {
            File[] libs = new File(folder, "libraries").listFiles(File::isFile);
            Arrays.sort(libs);
            StringBuilder xml = new StringBuilder("<libraries>");
            for (File lib : libs) {
                xml.append("<library><name>").append(lib.getName()).append("</name><checksum>")
                        .append(md5(lib)).append("</checksum></library>");
            }
            return xml.append("</libraries>").toString().getBytes(StandardCharsets.UTF_8);
        }
        boolean library = name.startsWith("libraries/") && name.lastIndexOf('/') == "libraries".length();
        File file = new File(folder, name);
        return (name.equals("launcher.jar") || library) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on port " + server.getAddress().getPort());
    }
}
