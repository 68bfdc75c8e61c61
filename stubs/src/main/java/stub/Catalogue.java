package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the content and advert databases behind the server: a small catalogue of the same
 * services as the app's own catalogue, each with its content items, purchase options and
 * adverts.
 */
public final class Catalogue {

    /** One content item: a title and a text page. */
    public static final class Item {
        public final String title;
        public final String text;

        Item(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /** One advert as the app's AdvertRegistry takes it. */
    public static final class Advert {
        public final String id;
        public final int type;
        public final int category;
        public final int frequency;
        public final String ticker;
        public final List<String> keywords;
        public final String pageTitle;
        public final String pageText;

        Advert(String id, int type, int category, int frequency, String ticker, List<String> keywords,
                String pageTitle, String pageText) {
            this.id = id;
            this.type = type;
            this.category = category;
            this.frequency = frequency;
            this.ticker = ticker;
            this.keywords = keywords;
            this.pageTitle = pageTitle;
            this.pageText = pageText;
        }
    }

    /**
     * An item the server puts into a ufolder of the app's catalogue (reply event 8): it is ordered
     * through its one purchase option, of rank 1 (the app's order option id_dl_mo), paid by SMS.
     */
    public static final class Offer {
        public final String name;
        public final String label;
        public final String productId;
        public final String price;

        Offer(String name, String label, String productId, String price) {
            this.name = name;
            this.label = label;
            this.productId = productId;
            this.price = price;
        }
    }

    /** One service: its items and adverts. */
    public static final class Service {
        public final String name;
        public final List<Item> items = new ArrayList<>();
        public final List<Advert> adverts = new ArrayList<>();

        Service(String name) {
            this.name = name;
        }

        Item find(String title) {
            for (Item item : items) {
                if (item.title.equals(title)) {
                    return item;
                }
            }
            return null;
        }
    }

    private final Map<String, Service> services = new LinkedHashMap<>();

    /** The stand-in's own catalogue. */
    public Catalogue() {
        for (String[] entry : SERVICES) {
            String name = entry[0];
            boolean nested = entry[1] != null;
            Service s = new Service(name);
            for (int i = 1; i <= 3; i++) {
                s.items.add(new Item(name + " " + i, "Content " + i + " of " + name));
            }
            List<String> keywords = new ArrayList<>();
            keywords.add(name);
            // category 5: the ticker of the service's menu; 6: the ticker of its message list;
            // 1 (2 one level down): the advert page shown when the menu moves into the service
            s.adverts.add(new Advert(name + "_menu", 1, 5, 1, "Try " + name, keywords, name, "About " + name));
            s.adverts.add(new Advert(name + "_list", 1, 6, 1, "More " + name, keywords, name, "More " + name));
            s.adverts.add(nested
                    ? new Advert(name + "_page", 1, 2, 4, name + " today", keywords, name + " today", "Once a day")
                    : new Advert(name + "_page", 1, 1, 3, name + " now", keywords, name + " now", "Once a run"));
            services.put(name, s);
        }
    }

    /**
     * The services of the app's catalogue, with the folder each one is in (null: the top menu),
     * and the box of More's alerts option.
     */
    static final String[][] SERVICES = {{"news", null}, {"weather", null}, {"puzzle", "games"}, {"alerts", "more"}};

    /** The ufolders of the app's catalogue, with the menu each one is in, and the items in each. */
    static final String[][] UFOLDERS = {{"downloads", "root", "chess", "Chess", "chess_dl", "1.50"}};

    /** The ufolders of the name or in the menu of the name, each with its items. */
    public Map<String, List<Offer>> ufolders(String name) {
        Map<String, List<Offer>> found = new LinkedHashMap<>();
        for (String[] entry : UFOLDERS) {
            if (entry[0].equals(name) || entry[1].equals(name)) {
                found.computeIfAbsent(entry[0], k -> new ArrayList<>())
                        .add(new Offer(entry[2], entry[3], entry[4], entry[5]));
            }
        }
        return found;
    }

    /** The service of the name, or the services in the folder of the name ("root": the top menu). */
    public List<Service> listed(String name) {
        List<Service> found = new ArrayList<>();
        for (String[] entry : SERVICES) {
            String folder = entry[1] == null ? "root" : entry[1];
            if (entry[0].equals(name) || folder.equals(name)) {
                found.add(services.get(entry[0]));
            }
        }
        return found;
    }

    public Service get(String name) {
        return services.get(name);
    }

    /** The adverts whose keywords name the key. */
    public List<Advert> advertsFor(String key) {
        List<Advert> found = new ArrayList<>();
        for (Service s : services.values()) {
            for (Advert a : s.adverts) {
                if (a.keywords.contains(key)) {
                    found.add(a);
                }
            }
        }
        return found;
    }
}
