// Stand-in for the game's update server (the real one can't be had): it builds and signs the
// manifest of a folder of files with the stand-in key in update-key.txt, and serves it as
// /versao.txt and each file as /f/<sha256>.
// Run from the project's root: java stubs/UpdateServer.java <folder> <versionCode> <versionName> [port, default 8080]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Paths.get(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Signs the folder's manifest and serves it on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(Path folder, String versionCode, String versionName, int port) throws Exception {
        Map<String, byte[]> byHash = new HashMap<>();
        StringBuilder manifest = new StringBuilder("SCAMUPD 1\nc " + versionCode + "\nv " + versionName + "\nmin 1\n");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) { files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 0xFF));
            byHash.put(hash.toString(), bytes);
            manifest.append("f ").append(hash).append(' ').append(bytes.length).append(' ')
                    .append(folder.relativize(file).toString()).append('\n');
        }
        String key = new String(Files.readAllBytes(Paths.get("stubs/update-key.txt")), StandardCharsets.US_ASCII).trim();
        PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(manifest.toString().getBytes(StandardCharsets.UTF_8));
        byte[] signed = (manifest + "sig " + Base64.getEncoder().encodeToString(signer.sign()) + "\n").getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/versao.txt") ? signed : path.startsWith("/f/") ? byHash.get(path.substring(3)) : null;
            System.out.println("GET " + path + (body == null ? " 404" : " 200"));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        return server;
    }
}
