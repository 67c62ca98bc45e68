// Stand-in for the app's chat websocket (the setting webSocketUrl), used by the tests and the start
// command. It listens on 127.0.0.1 beside the backend stand-in and shares its store: when a chat
// message from the business to a customer is stored (get_chat.php with direction=1), every open
// connection of that customer gets the text frame {"action":7,"data":"<the message as JSON>"}.
// It is not the real service.
package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static backend.Store.kv;
import static backend.Store.str;

/**
 * A small websocket (RFC 6455) server. A client connects to ws://127.0.0.1:PORT/?bizid=..&custid=..
 * (custid is the app's device id or the customer's id). The server sends unmasked text frames;
 * it answers a ping with a pong and a close with a close.
 */
public final class ChatSocketServer {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final Store store;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    private ChatSocketServer(ServerSocket server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Starts on a free port of 127.0.0.1, serving the customers of this store. */
    static ChatSocketServer start(Store store) throws IOException {
        ChatSocketServer chat = new ChatSocketServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), store);
        Thread accept = new Thread(chat::acceptLoop, "chat-socket-stand-in");
        accept.setDaemon(true);
        accept.start();
        return chat;
    }

    public int port() { return server.getLocalPort(); }

    /** The value for the app's webSocketUrl setting. */
    public String url() { return "ws://127.0.0.1:" + port(); }

    /** How many clients are connected now (the app connects when a screen resumes). */
    public int openConnections() { return connections.size(); }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Connection c : connections) c.close();
    }

    /** A chat message was stored (called under the store's lock): the customer hears of a reply. */
    void messageStored(JsonObject message) {
        if (!"1".equals(str(message, "ch_dir", ""))) return;
        JsonObject data = message.deepCopy();
        data.remove("seq");
        String frame = kv("action", 7, "data", data.toString()).toString();
        for (Connection c : connections) {
            JsonObject cust = store.findCustomer(c.custId);
            if (cust != null && str(cust, "cust_id", "").equals(str(message, "cust_id", ""))) c.send(frame);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "chat-socket-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // stopped
            }
        }
    }

    private void serve(Socket socket) {
        Connection c = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String key = headers.get("sec-websocket-key");
            if (requestLine == null || key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Map<String, String> query = new LinkedHashMap<>();
            String target = requestLine.split(" ").length > 1 ? requestLine.split(" ")[1] : "/";
            if (target.contains("?")) Req.parseForm(target.substring(target.indexOf('?') + 1), query);
            c = new Connection(socket, out, query.getOrDefault("custid", ""));
            connections.add(c);
            readFrames(in, c);
        } catch (IOException e) {
            // the client went away
        } finally {
            if (c != null) connections.remove(c);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    /** Reads the client's (masked) frames until it closes: pings are answered, text is not used. */
    private static void readFrames(DataInputStream in, Connection c) throws IOException {
        while (true) {
            int first = in.read();
            if (first == -1) return;
            int opcode = first & 0x0F;
            int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            if (opcode == 0x8) {
                c.write(0x8, payload);
                return;
            }
            if (opcode == 0x9) c.write(0xA, payload);
        }
    }

    private static String accept(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') return line.toString("US-ASCII").replace("\r", "");
            line.write(b);
        }
        return line.size() > 0 ? line.toString("US-ASCII") : null;
    }

    /** One client: who it is (the custid of its URL) and its output. */
    private static final class Connection {
        final Socket socket;
        final OutputStream out;
        final String custId;

        Connection(Socket socket, OutputStream out, String custId) {
            this.socket = socket;
            this.out = out;
            this.custId = custId;
        }

        void send(String text) {
            try {
                write(0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        /** One unmasked frame (a server's frames are not masked). */
        synchronized void write(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >>> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >>> shift) & 0xFF);
            }
            frame.write(payload);
            out.write(frame.toByteArray());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }
}
