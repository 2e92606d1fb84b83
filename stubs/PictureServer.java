/*
 * Stands in for the picture server, which can't be had here. It listens on localhost on the port
 * of the "url" setting and answers the POST that GetData.getImagesFromServer sends: a PNG of the
 * asked width and height, drawn for the request, that shows the card id it was asked for. A
 * missing or bad width or height gets 400.
 *
 * Run: java stubs/PictureServer.java src/main/resources/system.properties
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class PictureServer {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        URI url = URI.create(settings.getProperty("url"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), PictureServer::answer);
        server.start();
        System.out.println("Picture server stand-in on " + url);
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        int width, height;
        try {
            width = Integer.parseInt(form.get("width"));
            height = Integer.parseInt(form.get("height"));
        } catch (NumberFormatException e) {
            width = height = 0;
        }
        if (width <= 0 || height <= 0) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String id = form.getOrDefault("id", "");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() % 12) / 12f, 0.35f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(width, height) / 5)));
        String text = "Card " + id;
        g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }
}
