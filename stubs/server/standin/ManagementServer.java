// Stand-in for the management server, which commands the displays and is not part of this app:
// a WebSocket server on this machine (Java-WebSocket) and a plain HTTP file server for the
// downloads, fed from a content folder and printing every frame it receives.
//
// Content folder: htmldoc/*.html are the templates; every other subfolder is a media catalog.
// Usage: ManagementServer <ws-port> <http-port> <login-key> <content-folder>
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileFilter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Queues and prints each text frame, answers PING with PONG, and answers Login with a reply whose
 * Msg depends on whether Key matches the configured key; on a match it then sends a catalog frame
 * (only if some subfolder other than htmldoc exists) and an htmldoc frame, both listing
 * name-sorted files with URLs on the HTTP server and taking ReqId from one counter shared by all
 * connections. The HTTP handler serves only regular files whose canonical path lies under the
 * content folder, and otherwise sends 404 with no body. begin waits up to ten seconds for onStart
 * before returning.
 */
public class ManagementServer extends WebSocketServer {
    /** Every frame received, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final String key;
    private final File content;
    private final HttpServer files;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Gson gson = new Gson();
    private int requests = 0;

    public ManagementServer(int wsPort, int httpPort, String key, File content) throws Exception {
        super(new InetSocketAddress("localhost", wsPort));
        setReuseAddr(true);
        this.key = key;
        this.content = content;
        files = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        files.createContext("/", exchange -> {
            File file = new File(content, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(content.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        ManagementServer server = new ManagementServer(Integer.parseInt(args[0]),
                Integer.parseInt(args[1]), args[2], new File(args[3]));
        server.begin();
        System.out.println("Management server stand-in: ws://localhost:" + server.getPort()
                + ", files on http://localhost:" + server.httpPort());
    }

    /** Starts both servers and returns once the WebSocket side is listening. */
    public void begin() throws InterruptedException {
        files.start();
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    public void end() throws InterruptedException {
        files.stop(0);
        stop(1000);
    }

    public int httpPort() {
        return files.getAddress().getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("received: " + message);
        received.add(message);
        JsonObject frame;
        try {
            frame = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String action = frame.has("Action") ? frame.get("Action").getAsString() : "";
        if (action.equals("PING")) {
            conn.send(gson.toJson(Map.of("Action", "PONG")));
        } else if (action.equals("Login")) {
            boolean good = frame.has("Key") && frame.get("Key").getAsString().equals(key);
            conn.send(gson.toJson(Map.of("Action", "Login", "IsResponse", true,
                    "Msg", good ? "Login successful" : "invalid key")));
            if (good) {
                sendContent(conn);
            }
        }
    }

    private void sendContent(WebSocket conn) {
        String base = "http://localhost:" + httpPort() + "/";
        List<Object> catalogs = new ArrayList<>();
        for (File folder : sorted(content, File::isDirectory)) {
            if (folder.getName().equals("htmldoc")) {
                continue;
            }
            List<Object> images = new ArrayList<>();
            for (File file : sorted(folder, File::isFile)) {
                images.add(Map.of("FileName", file.getName(),
                        "FilePath", base + folder.getName() + "/" + file.getName(),
                        "Position", images.size() + 1));
            }
            catalogs.add(Map.of("CatalogStructureName", folder.getName(), "ImageData", images));
        }
        if (!catalogs.isEmpty()) {
            conn.send(gson.toJson(Map.of("Action", "catalog", "ReqId", "req-" + ++requests,
                    "CatalogInfo", Map.of("StructureData", catalogs))));
        }

        File htmldoc = new File(content, "htmldoc");
        if (htmldoc.isDirectory()) {
            List<Object> docs = new ArrayList<>();
            for (File file : sorted(htmldoc, File::isFile)) {
                Map<String, String> doc = new LinkedHashMap<>();
                doc.put("Name", file.getName().replaceFirst("\\.html$", ""));
                doc.put("Path", base + "htmldoc/" + file.getName());
                docs.add(doc);
            }
            conn.send(gson.toJson(Map.of("Action", "htmldoc", "ReqId", "req-" + ++requests,
                    "IsResponse", false, "HtmlDocs", docs)));
        }
    }

    private static List<File> sorted(File folder, FileFilter filter) {
        File[] list = folder.listFiles(filter);
        List<File> files = new ArrayList<>(Arrays.asList(list == null ? new File[0] : list));
        files.sort(null);
        return files;
    }
}
