package com.renvafen.fodiye.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote audio host and the live-stream server that the track URLs point at,
 * which can't be had here. It listens on the loopback address only and serves the files of a
 * folder with their content type, streams one of them over and over at /stream as a live
 * stream, and answers the stream server's status page (/7.html) from its own state: listeners
 * now, peak, unique, the configured maximum, the bitrate, the title being streamed, up or down.
 *
 * Start: java -cp target/test-classes com.renvafen.fodiye.stubs.StandInServer [port] [folder]
 * (8765 and stubs/audio by default; the port is the one in src/main/res/values/server.xml).
 */
public final class StandInServer
{
    private final File folder;
    private final String streamFile;
    private final int maxListeners;
    private final int bitrate;
    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile boolean up = true;

    public StandInServer(int port, File folder, String streamFile, int maxListeners, int bitrate) throws IOException
    {
        this.folder = folder;
        this.streamFile = streamFile;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/audio");
        new StandInServer(port, folder, "remote.wav", 32, 128);
        System.out.println("Serving " + folder + " on http://localhost:" + port);
    }

    /** The status page reports the stream as down (0) or up (1). */
    public void setUp(boolean up)
    {
        this.up = up;
    }

    public synchronized int getListeners()
    {
        return listeners;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/7.html"))
            {
                String title = streamFile.replaceAll("\\.[^.]*$", "");
                String body;
                synchronized (this)
                {
                    body = "<html><body>" + listeners + "," + (up ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                            + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
                }
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/stream"))
            {
                stream(exchange);
            }
            else
            {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile())
                {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav"))
        {
            return "audio/wav";
        }
        if (lower.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        if (lower.endsWith(".html"))
        {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Sends the stream file over and over until the listener goes. */
    private void stream(HttpExchange exchange) throws IOException
    {
        if (!up)
        {
            send(exchange, 503, "text/plain", "Stream down".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(new File(folder, streamFile).toPath());
        synchronized (this)
        {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (up)
            {
                out.write(data);
                out.flush();
            }
        }
        catch (IOException e)
        {
            // the listener went
        }
        finally
        {
            synchronized (this)
            {
                listeners--;
            }
        }
    }
}
