/*
 * Stand-in for the remote file service: the dispatcher and the job server in one process, for the
 * tests and the example. It speaks the client's wire format, keeps uploaded files in a folder
 * and serves them back; it renders no thumbnails and plays no video.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens on one port and serves each accepted socket on its own thread, reading length-prefixed
 * frames (a 4-byte length counting the 2-byte id and 8-byte session, then the body) and routing
 * them by id to the handshake, key check, data actions, upload, download or address-list handlers.
 * Each handler's answer starts with a 2-byte status, and serve sends it back under the same id and
 * session; a null answer sends nothing, while slicing and downloads also push extra frames
 * themselves through the connection's reply. Per-connection maps keyed by session id hold uploads
 * and downloads in progress, so a session's first frame opens a transfer and its later frames
 * continue it. Uploaded files sit flat in the given folder, named by size, a dash and the original
 * name, with a .part file while incomplete. Report and play lines are appended to server.log.
 */
public class FileServer {
    private static final int BLOCK_SIZE = 16 * 1024;
    private static final int SLICES = 4;
    private static final List<String> MODELS = Arrays.asList("100x100", "200x200");
    private final ServerSocket serverSocket;
    private final String appKey;
    private final File dir;

    public FileServer(int port, String appKey, File dir) throws IOException {
        this.serverSocket = new ServerSocket(port);
        this.appKey = appKey;
        this.dir = dir;
        dir.mkdirs();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        FileServer server = new FileServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("FileServer listening on port " + server.getPort() + ", files in " + args[2]);
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /** What one connection has started, by session. */
    private final class Connection {
        final Socket socket;
        final DataOutputStream out;
        final Map<Long, JSONObject> uploads = new HashMap<>();
        final Map<Long, File> downloads = new HashMap<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void reply(short id, long session, byte[] body) throws IOException {
            out.writeInt(2 + 8 + body.length);
            out.writeShort(id);
            out.writeLong(session);
            out.write(body);
            out.flush();
        }

        String host() {
            return socket.getLocalAddress().getHostAddress();
        }

        String dns() {
            return "btp://" + host() + ":" + getPort() + "/";
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Connection c = new Connection(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int length = in.readInt();
                short id = in.readShort();
                long session = in.readLong();
                byte[] body = new byte[length - 10];
                in.readFully(body);
                byte[] answer;
                switch (id) {
                    case 1: answer = oneHand(c, body); break;
                    case 2: answer = body(appKey.equals(text(body)) ? 0 : 1); break;
                    case 3: answer = data(c, session, body); break;
                    case 4: answer = upload(c, session, body); break;
                    case 5: answer = download(c, id, session, body); break;
                    case 6: answer = extraAddresses(c); break;
                    default: answer = body(3);
                }
                if (answer != null) {
                    c.reply(id, session, answer);
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Names the job server (this one), encrypted with a fresh key and the session id. */
    private byte[] oneHand(Connection c, byte[] body) throws Exception {
        if (!appKey.equals(text(body))) {
            return body(1);
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        byte[] ip = c.socket.getLocalAddress().getAddress();
        byte[] keyBytes = appKey.getBytes(StandardCharsets.UTF_8);
        byte[] sessionId = new byte[8];
        for (int i = 0; i < sessionId.length; i++) {
            sessionId[i] = i < ip.length ? ip[i] : keyBytes[i - ip.length];
        }
        JSONObject jobServer = new JSONObject().put("host", c.host()).put("port", getPort());
        byte[] sealed = encrypt("AES", key, encrypt("DES", sessionId, gzip(jobServer.toString().getBytes(StandardCharsets.UTF_8))));
        return body(0, (byte) 0, key, sealed);
    }

    private byte[] data(Connection c, long session, byte[] body) throws Exception {
        int action = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
        JSONObject q = new JSONObject(new String(body, 2, body.length - 2, StandardCharsets.UTF_8));
        String un = q.optString("un");
        JSONObject a = new JSONObject();
        switch (action) {
            case 0:
                a.put("dns", c.dns()).put("limit", 100L << 20).put("models", new JSONArray(MODELS)).put("interval", 0);
                break;
            case 1:
                boolean ok = stored(un) && MODELS.contains(q.optString("model"));
                a.put("r", ok ? 1 : 0).put("url", ok ? un + "_" + q.getString("model") : "").put("un", un);
                break;
            case 2:
                log("report " + q.getString("name") + " " + q.getJSONArray("records"));
                a.put("r", 1);
                break;
            case 3:
                a.put("ip", c.socket.getInetAddress().getHostAddress()).put("t", System.currentTimeMillis() / 1000);
                break;
            case 4:
                return slice(c, session, un);
            case 5:
                a.put("flag", stored(un) ? 0 : 2).put("url", stored(un) ? c.dns() + un : "");
                break;
            case 6:
                log("play " + un + " " + q.getInt("sec") + "s");
                a.put("r", 1);
                break;
            default:
                return body(3);
        }
        return body(0, shortBytes(action), a.toString());
    }

    /** Cuts a stored file into equal parts, telling the progress after each. */
    private byte[] slice(Connection c, long session, String un) throws Exception {
        if (!stored(un)) {
            return jobAnswer(2, 0, "");
        }
        c.reply((short) 3, session, jobAnswer(1, 0, ""));
        byte[] content = java.nio.file.Files.readAllBytes(file(un).toPath());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < SLICES; i++) {
            String name = un + "_" + i;
            java.nio.file.Files.write(file(name).toPath(),
                    Arrays.copyOfRange(content, content.length * i / SLICES, content.length * (i + 1) / SLICES));
            names.append(i == 0 ? "" : ",").append(name);
            if (i < SLICES - 1) {
                c.reply((short) 3, session, jobAnswer(9, (i + 1) * 100 / SLICES, ""));
            }
        }
        return jobAnswer(3, 100, names.toString());
    }

    private static byte[] jobAnswer(int status, int progress, String result) throws Exception {
        return body(0, shortBytes(4), new JSONObject().put("s", status).put("p", progress).put("result", result).toString());
    }

    /**
     * The first packet of a session announces the file: NEW, SKIP (part of it is here) or EXISTS.
     * Then chunks follow; after the one chunk of a SKIP comes RESUME with the first missing index,
     * and once the file is whole, EXISTS with its id.
     */
    private byte[] upload(Connection c, long session, byte[] body) throws Exception {
        JSONObject up = c.uploads.get(session);
        if (up == null) {
            up = new JSONObject(text(body));
            String fileId = up.getLong("size") + "-" + up.getString("name");
            up.put("un", fileId);
            int sign;
            if (stored(fileId)) {
                return body(0, (byte) 0, new JSONObject().put("sign", 4).put("url", fileId).toString());
            } else if (file(fileId + ".part").length() > 0) {
                sign = 3;
            } else {
                file(fileId + ".part").createNewFile();
                sign = 1;
            }
            up.put("sign", sign);
            c.uploads.put(session, up);
            return body(0, (byte) 0, new JSONObject().put("sign", sign).put("url", "").toString());
        }
        boolean wide = up.getInt("it") == 1;
        int width = wide ? 4 : 2;
        int index = toInt(Arrays.copyOf(body, width));
        long bs = up.getLong("bs");
        String fileId = up.getString("un");
        File part = file(fileId + ".part");
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            if (index * bs <= raf.length()) {
                raf.seek(index * bs);
                raf.write(body, width, body.length - width);
            }
        }
        if (part.length() >= up.getLong("size")) {
            part.renameTo(file(fileId));
            c.uploads.remove(session);
            return body(0, (byte) 1, (byte) 4, indexBytes(index, wide), new JSONObject().put("un", fileId).toString());
        }
        if (up.getInt("sign") == 3) {
            up.put("sign", 2);
            return body(0, (byte) 1, (byte) 2, indexBytes((int) (part.length() / bs), wide));
        }
        return null;
    }

    /** The header first; a notify (type, index) then asks for the GZIP chunks from that index. */
    private byte[] download(Connection c, short id, long session, byte[] body) throws Exception {
        File f = c.downloads.get(session);
        if (f == null) {
            String un = new JSONObject(text(body)).getString("un");
            if (!stored(un)) {
                return body(2, (byte) 0);
            }
            c.downloads.put(session, file(un));
            JSONObject header = new JSONObject().put("name", un.substring(un.indexOf('-') + 1))
                    .put("size", file(un).length()).put("bs", BLOCK_SIZE).put("flag", wide(file(un)) ? 1 : 0).put("cp", 1);
            return body(0, (byte) 0, header.toString());
        }
        if (body[0] != 0) {
            c.downloads.remove(session);
            return null;
        }
        byte[] content = java.nio.file.Files.readAllBytes(f.toPath());
        for (int i = toInt(Arrays.copyOfRange(body, 1, 5)); i * BLOCK_SIZE < content.length; i++) {
            byte[] chunk = Arrays.copyOfRange(content, i * BLOCK_SIZE, Math.min(content.length, (i + 1) * BLOCK_SIZE));
            c.reply(id, session, body(0, (byte) 1, indexBytes(i, wide(f)), gzip(chunk)));
        }
        return null;
    }

    private byte[] extraAddresses(Connection c) throws Exception {
        JSONArray list = new JSONArray();
        for (int type = 0; type < 2; type++) {
            list.put(new JSONObject().put("type", type).put("ip", c.host()).put("port", String.valueOf(getPort())));
        }
        return body(0, list.toString());
    }

    private static boolean wide(File f) {
        return (f.length() + BLOCK_SIZE - 1) / BLOCK_SIZE > 0xffff;
    }

    private boolean stored(String un) {
        return !un.isEmpty() && file(un).isFile();
    }

    private File file(String name) {
        return new File(dir, name);
    }

    private synchronized void log(String line) throws IOException {
        try (FileWriter w = new FileWriter(file("server.log"), true)) {
            w.write(line + "\n");
        }
    }

    /** Status (2 bytes), then each part: a byte, bytes, or text in UTF-8. */
    private static byte[] body(int status, Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(status);
        for (Object part : parts) {
            if (part instanceof Byte) {
                out.writeByte((Byte) part);
            } else if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else {
                out.write(part.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] shortBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] indexBytes(int index, boolean wide) {
        return wide ? new byte[]{(byte) (index >> 24), (byte) (index >> 16), (byte) (index >> 8), (byte) index} : shortBytes(index);
    }

    private static int toInt(byte[] b) {
        int value = 0;
        for (byte x : b) {
            value = (value << 8) | (x & 0xff);
        }
        return value;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] encrypt(String algorithm, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(data);
    }
}
