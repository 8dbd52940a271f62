/*
 * Stand-in for the two web sites that the app scrapes and that cannot be reached here: the
 * pharmacies on duty by province code or comune (MainActivity.URL) and the one page of the CA, CI
 * and VS provinces (MainActivity.URL2). It listens on 127.0.0.1 and answers as an HTTP proxy for
 * both hosts, so the app reaches it unchanged through http.proxyHost and http.proxyPort. Every
 * page is rendered from a data file, one pharmacy a line, tab-separated: province code, comune,
 * name, address, phone, seven hours lines. It is not part of the app.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PharmacySites {

    private static final String LIST_HOST = "www.paginegialle.it";
    private static final String LIST_PATH = "//farmacie-turno/";
    private static final String ORDER_HOST = "www.ordinefarmacisticagliari.it";
    private static final String ORDER_PATH = "/ita/farmacie-in-turno-provincia-di-cagliari";
    private static final String[][] ORDER_PROVINCES = {
            {"CA", "Cagliari"}, {"CI", "Carbonia-Iglesias"}, {"VS", "Medio Campidano"}};

    private final List<String[]> pharmacies = new ArrayList<>();
    private final ServerSocket server;

    /**
     * Reads the data file, starts listening on a free loopback port and points the JVM's http
     * proxy at it.
     */
    public PharmacySites(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                pharmacies.add(line.split("\t"));
            }
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "pharmacy-sites");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    /**
     * Closes the port: the sites are down from then on.
     */
    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                // the port was closed by stop, or the client went away
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        // "GET http://host/path HTTP/1.1", where the JVM leaves the spaces of a comune unencoded.
        String target = URLDecoder.decode(
                requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' ')), "UTF-8");
        String hostAndPath = target.startsWith("http://") ? target.substring("http://".length()) : "";
        String host = hostAndPath.substring(0, Math.max(0, hostAndPath.indexOf('/')));
        String path = hostAndPath.substring(host.length());
        String page = null;
        if (LIST_HOST.equals(host) && path.startsWith(LIST_PATH) && path.endsWith("/")
                && path.length() > LIST_PATH.length() + 1) {
            page = listPage(path.substring(LIST_PATH.length(), path.length() - 1));
        } else if (ORDER_HOST.equals(host) && ORDER_PATH.equals(path)) {
            page = orderPage();
        }
        byte[] body = (page == null ? "Pagina non trovata" : page).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + (page == null ? "404 Not Found" : "200 OK")
                + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * A province code gives its province; any other text, trimmed and without a trailing "(XX)",
     * gives the pharmacies of the comune of that name, case ignored.
     */
    private String listPage(String request) {
        String wanted = request.trim().replaceFirst("\\s*\\([A-Za-z]{2}\\)$", "");
        StringBuilder page = new StringBuilder("<html><body>");
        for (String[] p : pharmacies) {
            if (p[0].equalsIgnoreCase(wanted) || p[1].equalsIgnoreCase(wanted)) {
                page.append("<div class=\"listElement\"><div class=\"vertElementLeft\">")
                        .append("<div class=\"vertElementTitle\"><a href=\"#\"><span class=\"fn\">")
                        .append(escape(p[2])).append("</span></a></div>")
                        .append("<div class=\"adr\">").append(field("div", "street-address", p[3]))
                        .append("<div class=\"vertElementField\"><span class=\"locality\">")
                        .append(escape(p[1])).append("</span></div></div>")
                        .append("<div class=\"vertElementField\">").append(field("span", "tel", p[4]))
                        .append("</div></div>")
                        .append("<div class=\"vertElementRight\"><div class=\"vertTimeRegular\">");
                for (int i = 5; i < 12; i++) {
                    page.append("<div class=\"vertTimeField\">").append(escape(p[i])).append("</div>");
                }
                page.append("</div></div></div>");
            }
        }
        return page.append("</body></html>").toString();
    }

    /**
     * One heading and one table for each of CA, CI and VS, in that order, with the first hours
     * line of each pharmacy.
     */
    private String orderPage() {
        StringBuilder page = new StringBuilder("<html><body>");
        for (String[] province : ORDER_PROVINCES) {
            page.append("<div class=\"province\">Provincia di ").append(province[1]).append("</div>")
                    .append("<table><tr><th>Ragione sociale Farmacia</th><th>&nbsp;</th><th>Comune</th>")
                    .append("<th>Indirizzo</th><th>Telefono</th></tr>");
            for (String[] p : pharmacies) {
                if (p[0].equals(province[0])) {
                    page.append("<tr><td><span class=\"link\">").append(escape(p[2])).append("</span></td><td>")
                            .append(escape(p[5])).append("</td><td>").append(escape(p[1])).append("</td><td>")
                            .append(escape(p[3])).append("</td><td>").append(escape(p[4])).append("</td></tr>");
                }
            }
            page.append("</table>");
        }
        return page.append("</body></html>").toString();
    }

    /**
     * The field's element, or nothing where the data file leaves it empty, so that a list entry
     * can lack an address or phone field.
     */
    private static String field(String tag, String cssClass, String text) {
        return text.isEmpty() ? "" : "<" + tag + " class=\"" + cssClass + "\">" + escape(text) + "</" + tag + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
