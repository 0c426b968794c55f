/*
 * Routes HTTPS calls for a few weather and catalogue hosts into one loopback process. start()
 * builds an HTTPS server on a free loopback port with a keytool-made certificate, then opens the
 * proxy socket on that same address, so it must run before getPort() or stop(). A daemon thread
 * accepts proxy clients and gives each one a tunnel thread. That thread reads the request head
 * byte by byte up to the blank line, answers 405 to anything but CONNECT, and otherwise copies
 * bytes both ways to the HTTPS server. handle() checks refused paths first, then chooses the
 * answer by path alone; a missing coordinate or an unparsable number throws a RuntimeException,
 * which becomes 400 with the exception text.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls over HTTPS, which can't be reached here:
 * OpenWeatherMap 2.5 (current, 3-hourly and daily forecast), the AccuWeather widget feed and the
 * widget catalogue with its images. It is an HTTPS proxy in form: point the JVM's
 * https.proxyHost/https.proxyPort at it and every CONNECT to those hosts is tunnelled to its own
 * HTTPS server, whose certificate names them. start() makes this JVM trust that certificate, as a
 * device does once its authority is installed. Each answer is computed from the request: the
 * place of its small table nearest to the coordinates, the units asked for and the counts;
 * anything else gets 404.
 */
public class StandInServer {
    private static final long DAY = 24 * 3600;

    /** description, OpenWeatherMap condition id and icon, AccuWeather icon. */
    private static final Object[][] CONDITIONS = {
            {"clear sky", 800, "01", 1},
            {"few clouds", 801, "02", 3},
            {"broken clouds", 803, "04", 7},
            {"light rain", 500, "10", 18},
            {"snow", 601, "13", 22},
            {"thunderstorm", 211, "11", 15},
            {"haze", 721, "50", 5},
    };

    /** name, latitude, longitude, temperature now (Celsius), condition index. */
    private static final Object[][] PLACES = {
            {"Berlin", 52.52, 13.405, 8.4f, 3},
            {"London", 51.507, -0.128, 11.6f, 2},
            {"New York", 40.713, -74.006, 17.2f, 0},
            {"Moscow", 55.756, 37.617, -6.3f, 4},
            {"Beijing", 39.904, 116.407, 14.8f, 6},
            {"Sydney", -33.869, 151.209, 24.5f, 1},
            {"Miami", 25.762, -80.192, 29.1f, 5},
    };

    /** package, title, hot, new. */
    private static final Object[][] WIDGETS = {
            {"com.weather.widget.WeatherClockWidgetBeach", "Beach Weather Clock", false, false},
            {"com.weather.widget.SunnyMorningClock", "Sunny Morning Clock", true, false},
            {"com.weather.widget.RainyWindowWeather", "Rainy Window Weather", false, true},
            {"com.weather.widget.NightSkyClock", "Night Sky Clock", true, true},
            {"com.weather.widget.AutumnLeavesWeather", "Autumn Leaves Weather", false, false},
    };

    private final Gson gson = new Gson();
    private static final String HOSTS = "dns:api.openweathermap.org,dns:accuwxturbo.accu-weather.com";
    private static final String PASSWORD = "standin";

    private final Set<String> refused = new HashSet<>();
    private HttpsServer server;
    private ServerSocket proxy;

    /** Starts the proxy on 127.0.0.1 at the given port (0: any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer();
        standIn.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        standIn.proxy = new ServerSocket(port, 50, standIn.server.getAddress().getAddress());
        Thread accept = new Thread(standIn::acceptTunnels, "stand-in proxy");
        accept.setDaemon(true);
        accept.start();
        return standIn;
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    /**
     * The key and certificate for HOSTS, made once per JVM with the JDK's keytool into a PKCS12
     * store that also becomes this JVM's trust store.
     */
    private static synchronized SSLContext sslContext() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore", "");
        File store = new File(path);
        if (!path.contains("standin") || !store.isFile()) {
            store = File.createTempFile("standin", ".p12");
            store.delete();
            store.deleteOnExit();
            try {
                Process keytool = new ProcessBuilder(
                        new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                        "-storepass", PASSWORD, "-alias", "standin", "-keyalg", "RSA",
                        "-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS, "-validity", "2")
                        .redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "stand-in tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads the CONNECT request, answers 200 and then passes bytes both ways to the server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread up = new Thread(() -> copy(in, target));
            up.setDaemon(true);
            up.start();
            copy(target.getInputStream(), c);
            up.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** From now on the given path answers 503, as a server that is down would. */
    public void refuse(String path) {
        refused.add(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            if (refused.contains(path)) {
                send(exchange, 503, "text/plain", new byte[0]);
            } else if (path.equals("/data/2.5/weather")) {
                json(exchange, currentWeather(query));
            } else if (path.equals("/data/2.5/forecast")) {
                json(exchange, forecast(query, false));
            } else if (path.equals("/data/2.5/forecast/daily")) {
                json(exchange, forecast(query, true));
            } else if (path.equals("/widget/htc2/weather-data.asp")) {
                send(exchange, 200, "text/xml", accuWeather(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/widget/recommend")) {
                json(exchange, widgets(host, 0, WIDGETS.length, true));
            } else if (path.equals("/widget/list")) {
                json(exchange, widgets(host, Integer.parseInt(query.get("offset")),
                        Integer.parseInt(query.get("limit")), false));
            } else if (path.matches("/widget/image/\\d+\\.png")) {
                send(exchange, 200, "image/png", image(Integer.parseInt(path.replaceAll("\\D", ""))));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static Object[] nearestPlace(String lat, String lon) {
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = (Double) place[1] - latitude;
            double dLon = ((Double) place[2] - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    /** Celsius into the unit asked for: metric, imperial (Fahrenheit) or standard (Kelvin). */
    private static double inUnits(double celsius, String units) {
        if ("metric".equals(units)) {
            return celsius;
        }
        double value = "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }

    /** The condition of the place on day n from today (the table's condition, shifted by day). */
    private static Object[] condition(Object[] place, int day) {
        return CONDITIONS[((Integer) place[4] + day) % CONDITIONS.length];
    }

    private static List<Map<String, Object>> weatherArray(Object[] condition, boolean night) {
        List<Map<String, Object>> weather = new ArrayList<>();
        weather.add(map("id", condition[1], "description", condition[0],
                "icon", condition[2] + (night ? "n" : "d")));
        return weather;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The day or night icon suffix comes from a fixed 6 to 18 hour window of local mean time,
     * taken from longitude, whereas OpenWeatherMap picks it from the place's sunrise and sunset.
     */
    private static boolean isNight(long seconds, double longitude) {
        long localHour = ((seconds + (long) (longitude / 15 * 3600)) / 3600 % 24 + 24) % 24;
        return localHour < 6 || localHour >= 18;
    }

    private Map<String, Object> currentWeather(Map<String, String> query) {
        // Only lat and lon locate the place; OpenWeatherMap also accepts a city name or id, which
        // here throws and gives 400.
        Object[] place = nearestPlace(query.get("lat"), query.get("lon"));
        long dt = now();
        // Only coord, weather, main.temp, dt and name are filled; OpenWeatherMap's current-weather
        // answer also carries fields such as cod, sys, wind and the rest of main, which are absent
        // here.
        return map("coord", map("lat", place[1], "lon", place[2]),
                "weather", weatherArray(condition(place, 0), isNight(dt, (Double) place[2])),
                "main", map("temp", inUnits((Float) place[3], query.get("units"))),
                "dt", dt,
                "name", place[0]);
    }

    /** Every 3 hours from now, or one entry a day (max a little above, min below today's). */
    private Map<String, Object> forecast(Map<String, String> query, boolean daily) {
        Object[] place = nearestPlace(query.get("lat"), query.get("lon"));
        int count = Integer.parseInt(query.getOrDefault("cnt", daily ? "7" : "40"));
        float temp = (Float) place[3];
        long start = now() / DAY * DAY;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each daily temp object holds only min and max, while OpenWeatherMap's also gives
            // day, night, eve and morn.
            if (daily) {
                // Midday UTC: the same date in every zone from UTC-11 to UTC+11.
                list.add(map("dt", start + i * DAY + DAY / 2,
                        "temp", map("min", inUnits(temp - 4 - i % 2, query.get("units")),
                                "max", inUnits(temp + 3 - i % 3, query.get("units"))),
                        "weather", weatherArray(condition(place, i), false)));
            } else {
                // Entries start at the current second, whereas OpenWeatherMap's 3-hourly entries
                // fall on whole 3-hour UTC marks and also carry dt_txt.
                long dt = now() + i * 3 * 3600;
                list.add(map("dt", dt, "main", map("temp", inUnits(temp - i % 4, query.get("units"))),
                        "weather", weatherArray(condition(place, (int) ((dt - start) / DAY)),
                                isNight(dt, (Double) place[2]))));
            }
        }
        // The cod and message fields of OpenWeatherMap's forecast answer are absent here.
        return map("cnt", count, "list", list, "city", map("name", place[0]));
    }

    private String accuWeather(Map<String, String> query) {
        Object[] place = nearestPlace(query.get("slat"), query.get("slon"));
        String units = "1".equals(query.get("metric")) ? "metric" : "imperial";
        float temp = (Float) place[3];
        SimpleDateFormat obsDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        obsDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = now() / DAY * DAY;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>")
                .append("<units><temp>").append("metric".equals(units) ? "C" : "F").append("</temp></units>")
                .append("<local><city>").append(place[0]).append("</city><lat>").append(place[1])
                .append("</lat><lon>").append(place[2]).append("</lon></local>")
                .append("<currentconditions><temperature>").append(inUnits(temp, units))
                .append("</temperature><weathertext>").append(condition(place, 0)[0])
                .append("</weathertext><weathericon>").append(condition(place, 0)[3])
                .append("</weathericon></currentconditions><forecast>");
        for (int i = 0; i < 7; i++) {
            xml.append("<day number=\"").append(i + 1).append("\"><obsdate>")
                    .append(obsDate.format((start + i * DAY) * 1000)).append("</obsdate><weathericon>")
                    .append(condition(place, i)[3]).append("</weathericon><hightemperature>")
                    .append(inUnits(temp + 3 - i % 3, units)).append("</hightemperature><lowtemperature>")
                    .append(inUnits(temp - 4 - i % 2, units)).append("</lowtemperature></day>");
        }
        xml.append("</forecast><hourly>");
        for (int i = 0; i < 8; i++) {
            xml.append("<hour time=\"").append(now() + i * 3600).append("\"><weathericon>")
                    .append(condition(place, 0)[3]).append("</weathericon><temperature>")
                    .append(inUnits(temp - i % 4, units)).append("</temperature></hour>");
        }
        return xml.append("</hourly></adc_database>").toString();
    }

    /** The catalogue from offset, at most limit entries; new format or the older one. */
    private List<Map<String, Object>> widgets(String host, int offset, int limit, boolean newFormat) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = offset; i < WIDGETS.length && i < offset + limit; i++) {
            Object[] widget = WIDGETS[i];
            String image = "https://" + host + "/widget/image/" + i + ".png";
            String url = "market://details?id=" + widget[0];
            list.add(newFormat
                    ? map("package", widget[0], "title", widget[1], "image", image,
                    "download_url", url, "hot", widget[2], "new", widget[3])
                    : map("package", widget[0], "title", widget[1], "image", image, "url", url));
        }
        return list;
    }

    /** A preview of widget n: one solid colour of its own. */
    private static byte[] image(int n) throws IOException {
        BufferedImage image = new BufferedImage(440, 230, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(n / (float) WIDGETS.length, 0.5f, 0.85f));
        graphics.fillRect(0, 0, 440, 230);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
