package com.allevan.music.CHRISTOPHERMARTIN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the live stream's server and the remote audio host, which can't be had here: a
 * small HTTP server on loopback. GET /7.html answers the statistics page with the figures it was
 * started with, GET /stream sends the stream's bytes (the first file of its folder by name, over
 * and over, until the client hangs up), and GET /name sends that file of its folder.
 */
public final class StreamServer implements Runnable {
    private final ServerSocket socket;
    private final File folder;
    private final String statistics;
    private volatile boolean held;

    /**
     * statistics is the body of /7.html: "currentListeners,streamStatus,peakListeners,
     * maxListeners,uniqueListeners,bitrate,songTitle".
     */
    public StreamServer(int port, File folder, String statistics) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        this.statistics = statistics;
        Thread thread = new Thread(this, "StreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        held = false;
        socket.close();
    }

    /**
     * While held, a file's response stops after its first kilobyte and then sends one byte every
     * 50 ms, as a slow host's does; once released, the rest comes at once.
     */
    public void hold(boolean held) {
        this.held = held;
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "StreamServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                // headers are not needed
            }
            OutputStream out = c.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            if (path.equals("/7.html")) {
                byte[] body = ("<html><body>" + statistics + "</body></html>").getBytes(StandardCharsets.UTF_8);
                head(out, 200, "text/html", body.length);
                out.write(body);
            } else if (path.equals("/stream")) {
                File[] files = folder.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                }
                head(out, 200, "audio/wav", -1);
                while (files != null && files.length > 0) {
                    copy(files[0], out);
                }
            } else {
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                if (path.lastIndexOf('/') != 0 || !file.isFile()) {
                    head(out, 404, "text/html", 0);
                } else {
                    head(out, 200, contentType(file.getName()), file.length());
                    send(file, out);
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client hung up
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void head(OutputStream out, int status, String type, long length) throws IOException {
        String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void send(File file, OutputStream out) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int sent = held ? Math.min(1024, bytes.length) : 0;
        out.write(bytes, 0, sent);
        while (held && sent < bytes.length - 1) {
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            out.write(bytes[sent++]);
        }
        out.write(bytes, sent, bytes.length - sent);
    }

    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }
}
