/*
 * Stand-in for Ollama's model registry, which no machine here reaches: a small HTTP server on
 * 127.0.0.1 with the two calls that the app makes, served from a folder of model files laid out as
 * <folder>/<repo>/<tag>, for example <folder>/library/llama3.2/1b.
 *   GET /v2/<repo>/manifests/<tag>   a manifest whose one layer, of media type
 *                                    application/vnd.ollama.image.model, gives the sha256 digest and
 *                                    the size of that file; 404 for an unknown repo or tag
 *   GET /v2/<repo>/blobs/<digest>    the bytes of the file of that repo with that digest
 * Start: java stubs/OllamaRegistryStub.java <folder> [port]. Its first line of output is the base
 * address to give the app in the system property skolekunnskap.registry.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class OllamaRegistryStub {
    private static Path root;
    /** Digests by file and its modification time, so a file is hashed once until it changes. */
    private static final Map<String, String> digests = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/v2/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v2/".length());
        int manifests = path.lastIndexOf("/manifests/");
        int blobs = path.lastIndexOf("/blobs/");
        if (manifests > 0) {
            Path file = modelFile(path.substring(0, manifests), path.substring(manifests + "/manifests/".length()));
            if (file != null && Files.isRegularFile(file)) {
                byte[] manifest = ("{\"schemaVersion\":2,\"layers\":[{\"mediaType\":\"application/vnd.ollama.image.model\","
                    + "\"digest\":\"" + digest(file) + "\",\"size\":" + Files.size(file) + "}]}").getBytes(StandardCharsets.UTF_8);
                send(exchange, "application/vnd.docker.distribution.manifest.v2+json", manifest.length,
                    new ByteArrayInputStream(manifest));
                return;
            }
        } else if (blobs > 0) {
            Path repo = modelFile(path.substring(0, blobs), "");
            String wanted = path.substring(blobs + "/blobs/".length());
            Optional<Path> file = Optional.empty();
            if (repo != null && Files.isDirectory(repo)) {
                try (Stream<Path> files = Files.list(repo)) {
                    file = files.filter(Files::isRegularFile).filter(f -> digest(f).equals(wanted)).findFirst();
                }
            }
            if (file.isPresent()) {
                try (InputStream in = Files.newInputStream(file.get())) {
                    send(exchange, "application/octet-stream", Files.size(file.get()), in);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    /** The file for a repo and tag, or null for a path that leads out of the folder. */
    private static Path modelFile(String repo, String tag) {
        Path file = root.resolve(repo).resolve(tag).normalize();
        return file.startsWith(root) ? file : null;
    }

    private static String digest(Path file) {
        try {
            String key = file + "@" + Files.getLastModifiedTime(file).toMillis();
            if (!digests.containsKey(key)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = Files.newInputStream(file)) {
                    byte[] buf = new byte[1 << 20];
                    for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
                }
                digests.put(key, "sha256:" + HexFormat.of().formatHex(md.digest()));
            }
            return digests.get(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, String type, long length, InputStream body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            body.transferTo(out);
        }
    }
}
