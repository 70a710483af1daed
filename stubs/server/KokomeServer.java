/*
 * Stand-in for the Kokome server, which cannot be had here: a small working replacement, written
 * from the app's calls. It listens on this machine only.
 *
 * HTTP, on WEBPORT: /kokome/ctrljson?cmd=app&task=config answers the RTMP ports, and task=data the
 * ports and the contacts of DATAFILE: all of them, or with from=yyyy-MM-dd HH:mm:ss only those
 * changed since then (a removed contact once more, with isdelete 1).
 * RTMP, on RTMPPORT: the handshake, connect to the app kokome, createStream, publish and play,
 * then call: a contact of DATAFILE rings and is answered a moment later, any other uuid is ended
 * at once. Each audio message is echoed back on the caller's play stream, and DTMF digits are
 * logged. The call ends when the caller hangs up or goes away.
 *
 * Start: java stubs/server/KokomeServer.java WEBPORT RTMPPORT DATAFILE
 * DATAFILE: one contact a line, tab-separated: sipuuid, sipname, sipphone, hasext, themename,
 * themehref, themecaption, changed (yyyy-MM-dd HH:mm:ss), deleted (0 or 1), themeimage (Base64 PNG).
 */
package kokomeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class KokomeServer {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long ANSWER_DELAY_MILLIS = 500;

    private final List<String[]> contacts = new ArrayList<String[]>();
    private final HttpServer http;
    private final ServerSocket rtmp;
    /** What the calls did, in order: "call UUID", "answered UUID", "dtmf DIGITS", "closed UUID". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public KokomeServer(int webPort, int rtmpPort, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                contacts.add(line.split("\t", -1));
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        rtmp = new ServerSocket(rtmpPort, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, webPort), 0);
        http.createContext("/kokome/ctrljson", this::answerHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Thread acceptor = new Thread(this::acceptCalls, "rtmp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        KokomeServer server = new KokomeServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Kokome server: http://localhost:" + server.webPort() + "/kokome/ctrljson, rtmp://localhost:"
                + server.rtmpPort() + "/kokome");
    }

    public int webPort() {
        return http.getAddress().getPort();
    }

    public int rtmpPort() {
        return rtmp.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        rtmp.close();
    }

    private void answerHttp(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body = null;
        int status = 200;
        try {
            if ("config".equals(query.get("task"))) {
                body = ports();
            } else if ("data".equals(query.get("task"))) {
                body = data(query.get("from"));
            }
        } catch (ParseException e) {
            status = 400;
            body = "{\"error\":\"bad from\"}";
        }
        if (body == null) {
            status = 404;
            body = "{\"error\":\"unknown task\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String ports() {
        return "{\"rtmpport1\":" + rtmpPort() + ",\"rtmpport2\":" + rtmpPort() + "}";
    }

    private String data(String from) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        java.util.Date since = from == null ? null : format.parse(from);
        StringBuilder sb = new StringBuilder("{\"kokomeServer\":").append(ports()).append(",\"contacts\":[");
        String[] names = { "sipuuid", "sipname", "sipphone", "hasext", "themename", "themehref", "themecaption" };
        String separator = "";
        for (String[] c : contacts) {
            boolean deleted = c[8].equals("1");
            if (since == null ? deleted : !format.parse(c[7]).after(since)) {
                continue;
            }
            sb.append(separator).append('{');
            for (int i = 0; i < names.length; i++) {
                sb.append(quote(names[i])).append(':').append(i == 3 ? c[i] : quote(c[i])).append(',');
            }
            sb.append("\"themeimage\":").append(quote(c[9])).append(",\"isdelete\":").append(deleted ? 1 : 0).append('}');
            separator = ",";
        }
        return sb.append("]}").toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private boolean knows(String uuid) {
        for (String[] c : contacts) {
            if (c[0].equals(uuid) && c[8].equals("0")) {
                return true;
            }
        }
        return false;
    }

    private void acceptCalls() {
        while (!rtmp.isClosed()) {
            try {
                final Socket socket = rtmp.accept();
                new Thread(() -> new Connection(socket).run(), "rtmp-call").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One caller's RTMP connection. */
    private class Connection {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private int inChunkSize = 128;
        private final Map<Integer, int[]> headers = new HashMap<Integer, int[]>();
        private final Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
        private int nextStreamId = 1;
        private int playStreamId;
        private String uuid;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                byte[] c1 = new byte[1536];
                in.readUnsignedByte();
                in.readFully(c1);
                byte[] s1 = new byte[1536];
                new Random().nextBytes(s1);
                Arrays.fill(s1, 0, 8, (byte) 0);
                out.write(3);
                out.write(s1);
                out.write(c1);
                out.flush();
                in.readFully(new byte[1536]);
                while (!socket.isClosed()) {
                    readChunk();
                }
            } catch (IOException e) {
                // the caller hung up or went away
            } finally {
                events.add("closed " + uuid);
                close();
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void readChunk() throws IOException {
            int first = in.readUnsignedByte();
            int fmt = first >> 6;
            int csid = first & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            }
            int[] h = headers.computeIfAbsent(csid, k -> new int[4]); // timestamp, length, type, stream id
            ByteArrayOutputStream body = bodies.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
            // Here a format-3 chunk that starts a new message keeps the last timestamp. The RTMP
            // specification adds the previous delta again and repeats the extended timestamp
            // field; this stub does neither.
            if (fmt < 3) {
                int ts = readInt24();
                if (fmt < 2) {
                    h[1] = readInt24();
                    h[2] = in.readUnsignedByte();
                    if (fmt == 0) {
                        h[3] = Integer.reverseBytes(in.readInt());
                    }
                }
                if (ts == 0xffffff) {
                    ts = in.readInt();
                }
                h[0] = fmt == 0 ? ts : h[0] + ts;
            }
            byte[] part = new byte[Math.min(inChunkSize, h[1] - body.size())];
            in.readFully(part);
            body.write(part);
            if (body.size() == h[1]) {
                byte[] message = body.toByteArray();
                body.reset();
                handle(h[2], h[3], h[0], message);
            }
        }

        private int readInt24() throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        /**
         * Only set chunk size, audio and AMF0 command messages are acted on; others, such as
         * acknowledgements, user control and AMF3 commands, are read and dropped. No
         * acknowledgements are sent back, unlike RTMP, which has them sent once the window size is
         * passed.
         */
        private void handle(int type, int streamId, int timestamp, byte[] body) throws IOException {
            if (type == 1) {
                inChunkSize = new DataInputStream(new ByteArrayInputStream(body)).readInt() & 0x7fffffff;
            } else if (type == 8 && playStreamId != 0) {
                write(4, 8, playStreamId, timestamp, body);
            } else if (type == 20) {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
                List<Object> v = new ArrayList<Object>();
                while (d.available() > 0) {
                    v.add(readAmf(d));
                }
                command(streamId, v);
            }
        }

        private void command(int streamId, List<Object> v) throws IOException {
            String name = (String) v.get(0);
            Object transaction = v.get(1);
            if (name.equals("connect")) {
                Object app = ((Map<?, ?>) v.get(2)).get("app");
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                if ("kokome".equals(app)) {
                    info.put("level", "status");
                    info.put("code", "NetConnection.Connect.Success");
                    send(0, "_result", transaction, null, info);
                } else {
                    info.put("level", "error");
                    info.put("code", "NetConnection.Connect.Rejected");
                    info.put("description", "Unknown application " + app);
                    send(0, "_error", transaction, null, info);
                    close();
                }
            } else if (name.equals("createStream")) {
                send(0, "_result", transaction, null, (double) nextStreamId++);
            } else if (name.equals("play")) {
                playStreamId = streamId;
            } else if (name.equals("call")) {
                uuid = (String) v.get(3);
                events.add("call " + uuid);
                if (knows(uuid)) {
                    send(0, "ringing", 0.0, null);
                    new Thread(this::answer, "rtmp-answer").start();
                } else {
                    send(0, "hangup", 0.0, null);
                    close();
                }
            } else if (name.equals("dtmf")) {
                System.out.println("DTMF " + uuid + ": " + v.get(3));
                events.add("dtmf " + v.get(3));
            }
        }

        private void answer() {
            try {
                Thread.sleep(ANSWER_DELAY_MILLIS);
                send(0, "answered", 0.0, null);
                events.add("answered " + uuid);
            } catch (InterruptedException | IOException e) {
                // the caller went away before the answer
            }
        }

        private void send(int streamId, Object... values) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            for (Object value : values) {
                writeAmf(d, value);
            }
            write(3, 20, streamId, 0, body.toByteArray());
        }

        private synchronized void write(int csid, int type, int streamId, int timestamp, byte[] body) throws IOException {
            // Timestamps past 0xffffff are clamped, where RTMP would write 0xffffff followed by an
            // extended timestamp field.
            int ts = Math.min(timestamp, 0xffffff);
            DataOutputStream d = new DataOutputStream(out);
            d.writeByte(csid);
            d.write(new byte[] { (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts,
                    (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, (byte) type });
            d.writeInt(Integer.reverseBytes(streamId));
            for (int offset = 0; offset < body.length; offset += 128) {
                if (offset > 0) {
                    d.writeByte(0xc0 | csid);
                }
                d.write(body, offset, Math.min(128, body.length - offset));
            }
            d.flush();
        }
    }

    /**
     * Reads only AMF0 number, boolean, string, object, ECMA array, null and undefined. Strict
     * arrays, dates, long strings and other AMF0 types throw, where a full AMF0 reader would
     * decode them.
     */
    private static Object readAmf(DataInputStream d) throws IOException {
        int type = d.readUnsignedByte();
        switch (type) {
        case 0:
            return d.readDouble();
        case 1:
            return d.readBoolean();
        case 2:
            return d.readUTF();
        case 3:
        case 8:
            if (type == 8) {
                d.readInt();
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (String key = d.readUTF(); !key.isEmpty(); key = d.readUTF()) {
                map.put(key, readAmf(d));
            }
            d.readUnsignedByte();
            return map;
        case 5:
        case 6:
            return null;
        default:
            throw new IOException("Unsupported AMF0 type " + type);
        }
    }

    private static void writeAmf(DataOutputStream d, Object value) throws IOException {
        if (value == null) {
            d.writeByte(5);
        } else if (value instanceof Double) {
            d.writeByte(0);
            d.writeDouble((Double) value);
        } else if (value instanceof String) {
            d.writeByte(2);
            d.writeUTF((String) value);
        } else {
            d.writeByte(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                d.writeUTF(e.getKey().toString());
                writeAmf(d, e.getValue());
            }
            d.writeShort(0);
            d.writeByte(9);
        }
    }
}
