/*
 * Stand-in for the app's cloud server and its sign-up page, which can't be had here: a small
 * working replacement written from the app's requests (InternetConnection, Handler,
 * SignupActivity). Users, sessions, folders and files are real: users in DIR/users.properties,
 * each user's files under DIR/files/<username>/, sessions in memory. JDK only, so that it starts
 * by itself:  java stubs/cloud/CloudServer.java PORT DIR
 *
 * Every app call is a POST to /servlet/syncMultiMediaServlet with the action in the ACTIONTYPE
 * header (10 log in, 20 list, 30/31/32 upload, 40/41 download); names travel as the hex of their
 * UTF-8 bytes, answers come as headers (ERRCODE 1 is success) and, for 20 and 41, a body.
 * /smallpic/<file id> gives a file's small picture; /mobile/reg.jsp with the form body
 * msisdn=..&password=.. signs up and answers "OK" or "ERR reason".
 */
package cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudServer {
    private static final int PATCH_SIZE = 65536;
    private static final int SMALL_PIC_SIZE = 128;

    private final HttpServer server;
    private final File usersFile;
    private final File filesDir;
    private final Properties users = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    public static void main(String[] args) throws Exception {
        CloudServer cloud = new CloudServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Cloud server at http://127.0.0.1:" + cloud.getPort() + ", files in " + args[1]);
    }

    /** Listens on the loopback address; port 0 takes a free one. */
    public CloudServer(int port, File dir) throws IOException {
        usersFile = new File(dir, "users.properties");
        filesDir = new File(dir, "files").getCanonicalFile();
        filesDir.mkdirs();
        if (usersFile.exists()) {
            try (FileInputStream in = new FileInputStream(usersFile)) {
                users.load(in);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/servlet/syncMultiMediaServlet")) {
                reply(exchange, 200, action(exchange.getRequestHeaders(), exchange.getResponseHeaders(), body));
            } else if (path.equals("/mobile/reg.jsp")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, signup(form.get("msisdn"), form.get("password")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/smallpic/")) {
                byte[] picture = smallPicture(path.substring("/smallpic/".length()));
                reply(exchange, picture == null ? 404 : 200, picture);
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty)
            exchange.getResponseBody().write(body);
    }

    /** The fields of a form body, "name=value&..." with the values URL-encoded. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private synchronized String signup(String username, String password) throws IOException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty())
            return "ERR Username and password are required";
        if (users.containsKey(username))
            return "ERR Username already exists";
        File home;
        try {
            home = resolve(filesDir, username);
        } catch (IOException e) {
            return "ERR Invalid username";
        }
        home.mkdirs();
        users.setProperty(username, password);
        try (FileOutputStream out = new FileOutputStream(usersFile)) {
            users.store(out, "cloud users");
        }
        return "OK";
    }

    /** Runs one ACTIONTYPE call: reads the request headers, writes the answer's, returns its body. */
    private byte[] action(Headers in, Headers out, byte[] body) throws IOException {
        String action = String.valueOf(in.getFirst("ACTIONTYPE"));
        String username = in.getFirst("USERNAME");
        if (action.equals("10")) {
            String password = username == null ? null : users.getProperty(username);
            if (password != null && password.equals(in.getFirst("PASSWORD"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, username);
                return answer(out, "1", null, "SESSION", session);
            }
            return answer(out, "2", "Invalid username or password");
        }
        String session = in.getFirst("SESSION");
        if (username == null || session == null || !username.equals(sessions.get(session)))
            return answer(out, "2", "Invalid session ID");

        File home = resolve(filesDir, username);
        switch (action) {
            case "20":
                return list(out, home, username, fromHex(in.getFirst("FOLDERNAME")));
            case "30":
                return startUpload(out, resolve(home, fromHex(in.getFirst("FOLDERNAME"))), fromHex(in.getFirst("FILENAME")));
            case "31":
            case "32": {
                File folder = resolve(home, fromHex(in.getFirst("FOLDERNAME")));
                String name = fromHex(in.getFirst("FILENAME"));
                File part = partFile(folder, name);
                if (!part.isFile())
                    return answer(out, "2", "Upload not started");
                if (action.equals("31")) {
                    try (FileOutputStream append = new FileOutputStream(part, true)) {
                        append.write(body);
                    }
                } else if (!part.renameTo(new File(folder, name))) {
                    return answer(out, "2", "Upload not completed");
                }
                return answer(out, "1", null);
            }
            case "40":
            case "41": {
                File file = fileById(in.getFirst("FILEID"), username);
                if (file == null)
                    return answer(out, "2", "File not found");
                if (action.equals("40")) {
                    String folder = file.getParentFile().getPath().substring(home.getPath().length());
                    return answer(out, "1", null, "FILESIZE", String.valueOf(file.length()),
                            "FILENAME", toHex(file.getName()), "FOLDERNAME", toHex(folder));
                }
                long start = (long) Integer.parseInt(in.getFirst("PATCHNUMBER")) * PATCH_SIZE;
                if (start < 0 || start >= file.length())
                    return answer(out, "2", "No such patch");
                byte[] patch = new byte[(int) Math.min(PATCH_SIZE, file.length() - start)];
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(start);
                    raf.readFully(patch);
                }
                answer(out, "1", null);
                return patch;
            }
            default:
                return answer(out, "0", "Unknown action");
        }
    }

    private static byte[] answer(Headers out, String errCode, String errDesc, String... more) {
        out.set("ERRCODE", errCode);
        if (errDesc != null)
            out.set("ERRDESC", errDesc);
        for (int i = 0; i + 1 < more.length; i += 2)
            out.set(more[i], more[i + 1]);
        return null;
    }

    /** The listing XML: folders as "/name", then files as id, name and small-picture path. */
    private byte[] list(Headers out, File home, String username, String folderName) throws IOException {
        File folder = resolve(home, folderName);
        File[] entries = folder.listFiles();
        if (entries == null) {
            answer(out, "2", "Folder not found");
            return null;
        }
        Arrays.sort(entries);
        StringBuilder xml = new StringBuilder("<LIST>");
        for (File entry : entries) {
            if (entry.isDirectory() && !entry.getName().startsWith("."))
                xml.append("<FOLDER>/").append(escape(entry.getName())).append("</FOLDER>");
        }
        for (File entry : entries) {
            if (entry.isFile() && !entry.getName().startsWith(".")) {
                String id = toHex(username + folderName + "/" + entry.getName());
                xml.append("<FILE><ID>").append(id).append("</ID><NAME>").append(escape(entry.getName()))
                        .append("</NAME><PIC>/smallpic/").append(id).append("</PIC></FILE>");
            }
        }
        answer(out, "1", null);
        return xml.append("</LIST>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reserves a free name in the folder ("a.jpg", else "a_1.jpg", ...) and answers it in hex. */
    private synchronized byte[] startUpload(Headers out, File folder, String fileName) throws IOException {
        // The app reads this answer's ERRDESC as the hex of a name, so a refusal has none.
        if (!folder.isDirectory() || fileName.isEmpty())
            return answer(out, "2", null);
        int dot = fileName.lastIndexOf('.') > 0 ? fileName.lastIndexOf('.') : fileName.length();
        String name = fileName;
        for (int n = 1; new File(folder, name).exists() || partFile(folder, name).exists(); n++)
            name = fileName.substring(0, dot) + "_" + n + fileName.substring(dot);
        resolve(folder, name);
        partFile(folder, name).createNewFile();
        return answer(out, "1", toHex(name));
    }

    /** An upload in progress, hidden from the listing until 32 completes it. */
    private static File partFile(File folder, String name) {
        return new File(folder, "." + name + ".part");
    }

    /** A file id is the hex of "username/folder/name"; null unless it names a file of that user. */
    private File fileById(String id, String username) {
        try {
            String path = fromHex(id);
            int slash = path.indexOf('/');
            if (slash < 0 || (username != null && !username.equals(path.substring(0, slash))))
                return null;
            File file = resolve(resolve(filesDir, path.substring(0, slash)), path.substring(slash));
            return file.isFile() ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The picture scaled to fit SMALL_PIC_SIZE, as PNG; null when the file is no picture. */
    private byte[] smallPicture(String id) throws IOException {
        File file = fileById(id, null);
        BufferedImage image = file == null ? null : ImageIO.read(file);
        if (image == null)
            return null;
        double scale = Math.min(1.0, (double) SMALL_PIC_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = small.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(small, "png", png);
        return png.toByteArray();
    }

    /** base + relative path, refused when it would leave base. */
    private static File resolve(File base, String relative) throws IOException {
        File file = new File(base, relative).getCanonicalFile();
        if (!file.equals(base.getCanonicalFile()) && !file.getPath().startsWith(base.getCanonicalPath() + File.separator))
            throw new IOException("Outside the user's folder: " + relative);
        return file;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }

    private static String fromHex(String hex) {
        if (hex == null)
            return "";
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
