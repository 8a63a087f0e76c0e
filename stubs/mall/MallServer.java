// Stand-in for the mall server (https://www.mall.example/jfsc) that FindPswActivity talks to:
// captcha image, SMS code (the SMS gateway is a printed line) and password reset, kept in memory.
// Run: java stubs/mall/MallServer.java [port]; the app reaches it as its HTTP proxy, which tunnels
// (CONNECT) to the TLS server. Its key and self-signed certificate for www.mall.example are in
// mall.p12 (password mallpass), which the tests also use as their trust store.
package mall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MallServer {
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** JSESSIONID -> captcha of that session. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** "systemid:mobile" -> SMS code. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** "systemid:mobile" -> MD5 of the password. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ServerSocket proxy;

    public MallServer(int port) throws IOException, GeneralSecurityException {
        System.setProperty("java.awt.headless", "true");
        char[] password = "mallpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/mall/mall.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/jfsc/mobile/validation", this::validation);
        server.createContext("/jfsc/app/getVerifyCode", this::getVerifyCode);
        server.createContext("/jfsc/app/retrievePwd", this::retrievePwd);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private void accept() {
        try {
            while (true) {
                Socket app = proxy.accept();
                new Thread(() -> tunnel(app)).start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    // Reads the request's head; a CONNECT then passes bytes both ways between the app and the TLS
    // server, and plain HTTP is refused.
    private void tunnel(Socket app) {
        try (app; Socket site = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0; head.append((char) b)) {
                if ((b = in.read()) < 0) {
                    return;
                }
            }
            boolean connect = head.toString().startsWith("CONNECT ");
            String reply = connect ? "200 Connection established" : "405 Method Not Allowed\r\nContent-Length: 0";
            app.getOutputStream().write(("HTTP/1.1 " + reply + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!connect) {
                return;
            }
            new Thread(() -> {
                try {
                    in.transferTo(site.getOutputStream());
                    site.shutdownOutput();
                } catch (IOException e) {
                    // the tunnel is closed
                }
            }).start();
            site.getInputStream().transferTo(app.getOutputStream());
        } catch (IOException e) {
            // the tunnel is closed
        }
    }

    private void validation(HttpExchange ex) throws IOException {
        String session = session(ex);
        if (session == null) {
            session = UUID.randomUUID().toString();
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
        StringBuilder captcha = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            captcha.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        }
        captchas.put(session, captcha.toString());

        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.BLUE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(captcha.toString(), 15, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, "image/png", png.toByteArray());
    }

    private void getVerifyCode(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String captcha = captchas.get(String.valueOf(session(ex)));
        if (captcha == null || !captcha.equalsIgnoreCase(form.get("validation"))) {
            answer(ex, "1", "图形验证码错误");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(form.get("systemid") + ":" + form.get("mobile"), code);
        System.out.println("SMS to " + form.get("mobile") + ": " + code);
        answer(ex, "0", "验证码已发送");
    }

    private void retrievePwd(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String key = form.get("systemid") + ":" + form.get("mobile");
        String code = smsCodes.get(key);
        if (code == null || !code.equals(form.get("verifyCode"))) {
            answer(ex, "1", "短信验证码错误");
            return;
        }
        passwords.put(key, form.get("password"));
        smsCodes.remove(key);
        answer(ex, "0", "密码修改成功");
    }

    private static String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange ex, String code, String message) throws IOException {
        String json = "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
        send(ex, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        MallServer mall = new MallServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("mall stand-in on 127.0.0.1:" + mall.port());
    }
}
