package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the service's server: it takes the app's requests over HTTP on the loopback
 * address and computes each reply from the request, its Catalogue and its Billing. A request is
 * one CSV line `kind,key,args`; a reply is one event line `event,key,fields` per line. A request
 * that does not parse gets HTTP 400, and a path other than /service 404.
 *
 * Start: java -cp target/stubs-classes stub.StubServer [port] (default 18080, the JAD's App-Server).
 */
public final class StubServer {
    private final Catalogue catalogue = new Catalogue();
    private final Billing billing;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    /** Prints each request and its reply (the command-line start turns it on). */
    private boolean verbose;

    public StubServer(Billing billing) {
        this.billing = billing;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new Billing());
        stub.verbose = true;
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stand-in server at " + stub.getUrl());
    }

    /** Starts on the port; 0 takes a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's App-Server setting names. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/service";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The request lines received so far. */
    public List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        received.add(request);
        int status;
        String body;
        try {
            if (!ex.getRequestURI().getPath().equals("/service")) {
                body = "no such path";
                status = 404;
            } else {
                body = reply(request);
                status = 200;
            }
        } catch (RuntimeException e) {
            body = "bad request: " + e;
            status = 400;
        }
        if (verbose) {
            System.out.println("> " + request + "\n< " + status + "\n" + body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Computes the reply lines of one request. */
    String reply(String request) {
        List<String> f = Csv.split(request.trim());
        String kind = f.get(0);
        String key = f.get(1);
        List<String> out = new ArrayList<>();
        switch (kind) {
            case "fields":
                fields(key, f.subList(2, f.size()), out);
                break;
            case "list":
                // a service's list: its first item; a folder's ("root" is the top menu): the
                // first item of each service in it; with the adverts of each
                for (Catalogue.Service s : catalogue.listed(key)) {
                    out.add(item(s, s.items.get(0)));
                    adverts(s.name, out);
                }
                // and the items of each ufolder in it or of its name, open for a week
                catalogue.ufolders(key).forEach((folder, offers) -> out.add(ufolder(key, folder, offers)));
                out.add(line(4, key));
                break;
            case "sync":
                out.add(line(13, key));
                break;
            case "close":
                // The unsubscribe is taken; the server has nothing more to say.
                out.add(line(4, key));
                break;
            case "create":
                // the adverts of the service asked for, then the purchase options: choice type 3
                // (choose), the user id as given, no items, no pages
                adverts(key, out);
                out.add(line(1, key, 3, f.get(3), 0, 0));
                break;
            case "auth":
                // Status check: choice type 1 (confirm the user id the app sent).
                out.add(line(1, key, 1, f.get(3), 0, 0));
                break;
            case "transaction":
                out.add(payment(key, f.get(2)));
                break;
            case "settlement":
                out.add(payment(key, ""));
                break;
            default:
                throw new IllegalArgumentException("unknown request " + kind);
        }
        return String.join("\n", out);
    }

    private String payment(String key, String user) {
        return billing.isPaid(key, user) ? line(9, key, "T", "") : line(9, key, "F", "unpaid");
    }

    /** A page command of a service: item request (1), search (2) or form (3). */
    private void fields(String service, List<String> p, List<String> out) {
        Catalogue.Service s = catalogue.get(service);
        String title = p.get(0);
        int code = Integer.parseInt(p.get(1));
        if (s == null) {
            out.add(line(6, service));
            return;
        }
        switch (code) {
            case 1: {
                Catalogue.Item item = s.find(title);
                if (title.equals(service + " guide")) {
                    out.add(guide(service));
                } else if (item == null) {
                    out.add(line(6, service));
                } else {
                    out.add(item(s, item));
                }
                break;
            }
            case 2: {
                List<Object> l = new ArrayList<>(Arrays.asList(5, service, "search " + title));
                List<Object> pages = new ArrayList<>();
                String q = title.toLowerCase();
                for (Catalogue.Item item : s.items) {
                    if (item.title.toLowerCase().contains(q) || item.text.toLowerCase().contains(q)) {
                        pages.addAll(page(item.title, item.text));
                    }
                }
                l.add(pages.size() / 5);
                l.addAll(pages);
                l.add(0);
                out.add(Csv.join(l));
                break;
            }
            case 3: {
                int count = Integer.parseInt(p.get(2));
                int mask = Integer.parseInt(p.get(3));
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    String name = p.get(4 + 2 * i);
                    String value = p.get(5 + 2 * i);
                    // the last field owns bit 0; a set bit marks a choice field (T;F; flags)
                    boolean choice = ((mask >> (count - 1 - i)) & 1) == 1;
                    if (!choice) {
                        value = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
                    }
                    text.append(name).append(": ").append(value).append("; ");
                }
                List<Object> l = new ArrayList<>(Arrays.asList(5, service, title, 1));
                l.addAll(page(title, text.toString().trim()));
                l.add(0);
                out.add(Csv.join(l));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown page command " + code);
        }
        adverts(service, out);
    }

    /**
     * The guide of a service: one item of three pages that carries each page command kind once.
     * Page 1 jumps to page 2, opens a web address and asks YES/NO to call; page 2 jumps to the
     * form or back to page 1; page 3 is a form (a text field and a choice) whose commands submit
     * it (its answer arrives as the item "service form"), set the variable "answer" from the
     * choice (first choice "yes", else "no") and sum the variables "pages" and "forms" into
     * "total".
     */
    private static String guide(String service) {
        String g = service + " guide";
        List<Object> l = new ArrayList<>(Arrays.asList(5, service, g, 3));
        l.addAll(Arrays.asList("T", g, "How to use " + service + ": page 1 of 3", 0, 3));
        l.addAll(Arrays.asList("Next page", "page2", 1, g, "2", "", "", "", "", 0));
        l.addAll(Arrays.asList("Website", "web", 7, g, "http://127.0.0.1/" + service, "", "", "", "", 0));
        l.addAll(Arrays.asList("Call us", "call", 3, g, "tel:5550100", "", "", "", "", 0));
        l.addAll(Arrays.asList("T", g + " 2", "Page 2 of 3: tell us what you think", 0, 2));
        l.addAll(Arrays.asList("Form", "form", 1, g, "3", "", "", "", "", 0));
        l.addAll(Arrays.asList("First page", "page1", 1, g, "1", "", "", "", "", 0));
        l.addAll(Arrays.asList("F", g + " form", "", 2, "name", 2, "", "liked", 6, "yes;no", 3));
        l.addAll(Arrays.asList("Send", "send", 5, service + " form", "", "", "", "", "", 0));
        l.addAll(Arrays.asList("Remember", "remember", 6, g, "answer", "liked", "0", "yes", "no", 0));
        l.addAll(Arrays.asList("Count", "count", 8, g, "total", "", "", "", "", 2, 2, "pages", 2, "forms"));
        l.addAll(Arrays.asList(4, "answer", 2, "none", "pages", 1, 3, "forms", 1, 1, "total", 1, 0));
        return Csv.join(l);
    }

    /** The reply line of one content item: its page with two commands, next item and guide. */
    private static String item(Catalogue.Service s, Catalogue.Item item) {
        Catalogue.Item next = s.items.get((s.items.indexOf(item) + 1) % s.items.size());
        List<Object> l = new ArrayList<>(Arrays.asList(5, s.name, item.title, 1));
        l.addAll(page(item.title, item.text));
        l.set(l.size() - 1, 2);
        l.addAll(Arrays.asList("Next", "next", 4, next.title, "", "", "", "", "", 0));
        l.addAll(Arrays.asList("Guide", "guide", 4, s.name + " guide", "", "", "", "", "", 0));
        l.add(0);
        return Csv.join(l);
    }

    /**
     * ParentUpdateHandler's line: the folder, its items, each with its option (product id, title,
     * price, purchase type 2 = on demand, rank 1, one method: SMS), the expiry, and the folder's
     * new value (the skin key of its selected row, which its next items take as icon key).
     */
    private static String ufolder(String key, String folder, List<Catalogue.Offer> offers) {
        List<Object> l = new ArrayList<>(Arrays.asList(8, key, folder, offers.size()));
        for (Catalogue.Offer o : offers) {
            l.addAll(Arrays.asList(o.name, o.label, 1, o.productId, o.label, o.price, 2, 1, 1, 1));
        }
        l.add(LocalDateTime.now().plusDays(7).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        l.add("main_selected");
        return Csv.join(l);
    }

    /** A text page without fields or commands: kind T, title, text, 0 fields, 0 commands. */
    private static List<Object> page(String title, String text) {
        return new ArrayList<>(Arrays.asList("T", title, text, 0, 0));
    }

    private void adverts(String key, List<String> out) {
        for (Catalogue.Advert a : catalogue.advertsFor(key)) {
            List<Object> l = new ArrayList<>(Arrays.asList(12, key, a.id, a.type, a.category, a.frequency,
                    a.ticker, a.keywords.size()));
            l.addAll(a.keywords);
            l.add(a.pageTitle);
            l.add(a.pageText);
            out.add(Csv.join(l));
            // what the open-advert command opens: the advert's own record
            List<Object> r = new ArrayList<>(Arrays.asList(5, a.id, a.id, 1));
            r.addAll(page(a.pageTitle, a.pageText));
            r.add(0);
            out.add(Csv.join(r));
        }
    }

    private static String line(Object... fields) {
        return Csv.join(Arrays.asList(fields));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
