/*
 * STAND-IN for the Content Manager server, which can't be had here: a small working replacement on
 * the JDK's HTTP server. It serves one folder: POST handshake answers with the folder's
 * contents.json, GET serves the folder's files, and each other POST (register, contentstats,
 * contentdownloadstats) is answered 200, printed and kept.
 *
 * Run alone: java stubs/server/ContentServer.java PORT FOLDER
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ContentServer {

    private final HttpServer mServer;
    private final File mFolder;
    private final List<String[]> mReceived = new ArrayList<String[]>();

    public ContentServer(int pPort, File pFolder) throws IOException {
        mFolder = pFolder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] pArgs) throws IOException {
        new ContentServer(Integer.parseInt(pArgs[0]), new File(pArgs[1])).start();
    }

    public void start() {
        mServer.start();
        System.out.println("ContentServer serving " + mFolder + " on " + mServer.getAddress());
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The bodies posted to the given path (such as "register" or "contentstats"), oldest first.
     */
    public synchronized List<String> getReceived(String pPath) {
        List<String> lBodies = new ArrayList<String>();
        for (String[] lReceived : mReceived) {
            if (lReceived[0].equals(pPath)) {
                lBodies.add(lReceived[1]);
            }
        }
        return lBodies;
    }

    private void handle(HttpExchange pExchange) throws IOException {
        String lPath = pExchange.getRequestURI().getPath().substring(1);
        byte[] lAnswer = null;
        if ("POST".equals(pExchange.getRequestMethod())) {
            String lBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("ContentServer received " + lPath + ": " + lBody);
            if (lPath.equals("handshake")) {
                lAnswer = read(new File(mFolder, "contents.json"));
            } else {
                synchronized (this) {
                    mReceived.add(new String[]{lPath, lBody});
                }
                lAnswer = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } else if ("GET".equals(pExchange.getRequestMethod())) {
            lAnswer = read(new File(mFolder, lPath));
        }

        pExchange.sendResponseHeaders(lAnswer == null ? 404 : 200, lAnswer == null ? -1 : lAnswer.length);
        if (lAnswer != null) {
            try (OutputStream lOut = pExchange.getResponseBody()) {
                lOut.write(lAnswer);
            }
        }
        pExchange.close();
    }

    private byte[] read(File pFile) throws IOException {
        return pFile.isFile() ? Files.readAllBytes(pFile.toPath()) : null;
    }
}
