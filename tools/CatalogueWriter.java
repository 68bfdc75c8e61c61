import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the sample service catalogue under src/main/resources/resource (run from the project
 * folder: javac -d /tmp/cw tools/CatalogueWriter.java && java -cp /tmp/cw CatalogueWriter).
 *
 * Files and the readers that read them:
 * - servicesStart/fileListStart.fl (ItemRegistry): int count + UTF names of service files, then
 *   int count + UTF names of folder files loaded below the "root" node.
 * - services/fileList.fl (ItemRegistry): int count + UTF names of service files in
 *   /resource/services/ (read by ItemRegistry.getService on a start from the stores, skipped by
 *   initFolders), then int count + pairs
 *   (folder node name, folder file name in /resource/services/) for MailNode.loadServiceResource.
 * - a service file (ItemRegistry.loadServiceFile): a tagged Integer count, then StoreItem legacy
 *   records (StoreItem/PaymentMethod.readLegacy).
 * - a folder file (ResourceLoader.loadFromResource): a tagged Integer count, then per entry a
 *   node (MailNode.readEntry) and its item (BaseItem/ContentItem.loadWithType, for a ufolder
 *   ExpiringRecord.loadWithType), the item's sequence being its own offset in the file.
 * Values are in Serializer's tagged form: 1 null, 2 UTF string, 5 int, 6 long, 7 boolean.
 */
public final class CatalogueWriter {

    static final String BASE = "src/main/resources/resource/";

    public static void main(String[] args) throws IOException {
        // Purchase options (product id, type, description, price, unit). A subscription's
        // description names the service it subscribes to (ContentItem.getDisplayName).
        DataOutputStream s = open("servicesStart/services.ss");
        tag(s, new Integer(5));
        storeItem(s, "news_sub", "subscription", "news", 100, "cents");
        storeItem(s, "news_once", "on demand", "Today's news", 50, "cents");
        storeItem(s, "weather_sub", "subscription", "weather", 80, "cents");
        storeItem(s, "puzzle_once", "on demand", "One puzzle", 30, "cents");
        storeItem(s, "puzzle_sub", "subscription", "puzzle", 120, "cents");
        s.close();

        Folder root = new Folder();
        // the items of the two menu trees' roots
        // the app's help (action 7) shows the root item's help refs: one pair of message codes
        root.entry("root", "folder", "Services", "The services you can order.", false, 0, new String[0], new int[] {147, 148});
        root.folder("inbox", "Inbox", "Messages of your services.");
        root.service("news", "News", "Headlines from the news desk.", true, new String[] { "news_sub", "news_once" });
        root.service("weather", "Weather", "The forecast for your area.", true, new String[] { "weather_sub" });
        root.folder("games", "Games", "Puzzles and games.");
        root.folder("more", "More", "Help and information.");
        // a folder whose items the server sends (reply event 8 to the list request)
        root.ufolder("downloads", "Downloads", "Games to order.");
        // the operator entry: a menu holding it sends TagSyncAction's list request
        root.action("id3_7", "", 0);
        root.write("servicesStart/start.sf");

        Folder games = new Folder();
        games.service("puzzle", "Puzzle", "A new puzzle to solve.", true, new String[] { "puzzle_once", "puzzle_sub" });
        games.write("services/games.sf");

        Folder more = new Folder();
        more.action("more_help", "Help", 7);
        more.action("more_about", "About", 8);
        more.action("more_notice", "Notice", 9);
        more.action("more_friend", "Tell a friend", 10);
        more.action("more_alerts", "Alerts", 21);
        more.action("more_info", "Service info", 6);
        more.write("services/more.sf");

        DataOutputStream l = open("servicesStart/fileListStart.fl");
        l.writeInt(1);
        l.writeUTF("services.ss");
        l.writeInt(1);
        l.writeUTF("start.sf");
        l.close();

        // no service files of its own: all purchase options are in servicesStart/services.ss,
        // the only list the start reads into ItemRegistry
        DataOutputStream f = open("services/fileList.fl");
        f.writeInt(0);
        f.writeInt(2);
        f.writeUTF("games");
        f.writeUTF("games.sf");
        f.writeUTF("more");
        f.writeUTF("more.sf");
        f.close();

        new FileOutputStream(BASE + "languages.txt").close();
    }

    static DataOutputStream open(String name) throws IOException {
        File file = new File(BASE + name);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    static void tag(DataOutputStream out, Object o) throws IOException {
        if (o == null) {
            out.writeShort(1);
        } else if (o instanceof String) {
            out.writeShort(2);
            out.writeUTF((String) o);
        } else if (o instanceof Integer) {
            out.writeShort(5);
            out.writeInt(((Integer) o).intValue());
        } else if (o instanceof Long) {
            out.writeShort(6);
            out.writeLong(((Long) o).longValue());
        } else if (o instanceof Boolean) {
            out.writeShort(7);
            out.writeBoolean(((Boolean) o).booleanValue());
        } else {
            throw new IllegalArgumentException(o.toString());
        }
    }

    static void storeItem(DataOutputStream out, String id, String type, String text, int price, String unit)
            throws IOException {
        tag(out, id);
        tag(out, type);
        tag(out, text);
        tag(out, null);
        tag(out, new Integer(price));
        tag(out, unit);
        tag(out, new Integer(1));
        tag(out, "sms");
        tag(out, "number");
        tag(out, "1234");
    }

    /** The entries of one folder file. */
    static final class Folder {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private int count;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        void service(String name, String label, String text, boolean pending, String[] options) throws IOException {
            entry(name, "item", label, text, pending, 0, options, new int[0]);
        }

        void folder(String name, String label, String text) throws IOException {
            entry(name, "folder", label, text, false, 0, new String[0], new int[0]);
        }

        void action(String name, String label, int action) throws IOException {
            entry(name, "action", label, label, false, action, new String[0], new int[0]);
        }

        void ufolder(String name, String label, String text) throws IOException {
            entry(name, "ufolder", label, text, false, 0, null, new int[0]);
        }

        void entry(String name, String type, String label, String text, boolean pending, int level,
                String[] options, int[] help) throws IOException {
            count++;
            DataOutputStream o = out;
            // node (MailNode.readEntry)
            tag(o, name);
            tag(o, type);
            tag(o, null);
            tag(o, Boolean.TRUE);
            tag(o, Boolean.FALSE);
            tag(o, Boolean.FALSE);
            // item (BaseItem.loadWithType): its offset follows the count tag (6 bytes)
            int sequence = 6 + o.size();
            tag(o, name);
            tag(o, new Integer(-1));
            tag(o, text);
            o.writeInt(0);
            tag(o, label);
            tag(o, name);
            tag(o, Boolean.FALSE);
            tag(o, "");
            tag(o, "");
            o.writeInt(sequence);
            if (options == null) {
                // ExpiringRecord.loadWithType: no background key, row height 0, no scroll-bar
                // style, no expiry
                tag(o, null);
                tag(o, new Integer(0));
                tag(o, null);
                tag(o, new Long(0));
                return;
            }
            // ContentItem.loadWithType: the help refs (primary and secondary message code pairs)
            tag(o, new Integer(help.length / 2));
            for (int i = 0; i < help.length; i++) {
                tag(o, new Integer(help[i]));
            }
            tag(o, Boolean.valueOf(pending));
            tag(o, Boolean.FALSE);
            tag(o, null);
            tag(o, null);
            tag(o, null);
            tag(o, new Integer(level));
            tag(o, null);
            tag(o, null);
            tag(o, "");
            tag(o, new Integer(options.length));
            for (int i = 0; i < options.length; i++) {
                tag(o, options[i]);
            }
        }

        void write(String fileName) throws IOException {
            DataOutputStream file = open(fileName);
            tag(file, new Integer(count));
            out.flush();
            file.write(bytes.toByteArray());
            file.close();
        }
    }
}
