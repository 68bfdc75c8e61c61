import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small services shared by the screens and the content model: layout direction, texts, dates,
 * images, tag replacement and the operator check.
 */
public final class AppHelper {

    private AppHelper() {
    }

    /**
     * The layout flag of the paid version, which mirrors rows and texts (start at the right).
     * Nothing in this program sets it: the unpaid, left-to-right layout.
     */
    public static boolean isPaidVersion() {
        return false;
    }

    /**
     * Icons sit at the row's start side of the mirrored layout.
     */
    public static boolean isIconColumnMirrored() {
        return isPaidVersion();
    }

    /**
     * Whether row texts leave room for an icon column; no setting enables it.
     */
    public static boolean hasIconRoom() {
        return false;
    }

    /**
     * The horizontal text anchor of the layout: RIGHT when mirrored, else LEFT.
     */
    public static int getTextAnchor() {
        return isPaidVersion() ? Graphics.RIGHT : Graphics.LEFT;
    }

    /**
     * The text of the startup notice (title 173).
     */
    public static String getStartupNoticeText() {
        return Strings.get(174);
    }

    /**
     * The program's setting mode from its descriptor (App-Setting-Mode); 0 when not set. Mode 1
     * asks before deleting messages.
     */
    public static int getSettingMode() {
        String mode = TextUtil.getAppProperty("App-Setting-Mode");
        try {
            return mode == null ? 0 : Integer.parseInt(mode.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Formats as yyyy-MM-ddTHH:mm:ss in the phone's time zone; null gives null.
     */
    public static String formatIsoDateTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        pad(sb, c.get(Calendar.MONTH) + 1).append('-');
        pad(sb, c.get(Calendar.DAY_OF_MONTH)).append('T');
        pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad(sb, c.get(Calendar.MINUTE)).append(':');
        pad(sb, c.get(Calendar.SECOND));
        return sb.toString();
    }

    private static StringBuffer pad(StringBuffer sb, int v) {
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }

    /**
     * Loads an image resource of the jar; null when the name is null or the resource is missing.
     */
    public static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        try {
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces every occurrence of tag in text by value. Returns the new text and, as a decimal
     * string, the number of replacements.
     */
    public static String[] replaceTag(String text, String tag, String value) {
        if (text == null || tag == null || tag.length() == 0) {
            return new String[] { text, "0" };
        }
        if (value == null) {
            value = "";
        }
        StringBuffer sb = new StringBuffer();
        int count = 0;
        int from = 0;
        int at;
        while ((at = text.indexOf(tag, from)) >= 0) {
            sb.append(text.substring(from, at)).append(value);
            from = at + tag.length();
            count++;
        }
        sb.append(text.substring(from));
        return new String[] { sb.toString(), Integer.toString(count) };
    }

    /**
     * Replaces each %variable% in text by the value the service's saved records keep for it
     * (KeyedStringStore); unknown variables stay as they are. name is the record, service the
     * key of the service the text belongs to.
     */
    public static void substituteVariables(StringBuffer text, String name, String service) {
        if (text == null || service == null) {
            return;
        }
        String s = text.toString();
        StringBuffer out = new StringBuffer();
        int from = 0;
        int start;
        while ((start = s.indexOf('%', from)) >= 0) {
            int end = s.indexOf('%', start + 1);
            if (end < 0) {
                break;
            }
            String value = KeyedStringStore.get(service, s.substring(start + 1, end));
            if (value != null) {
                out.append(s.substring(from, start)).append(value);
                from = end + 1;
            } else {
                out.append(s.substring(from, end));
                from = end;
            }
        }
        out.append(s.substring(from));
        text.setLength(0);
        text.append(out.toString());
    }

    /**
     * The info screen of a service (an item node with a ContentItem), or null for folders and
     * other nodes, which open without one.
     */
    public static FormScreen createDisplayItem(MailNode node) {
        if (node.getType() != 0) {
            return null;
        }
        Object item = CacheRegistry.getModelCache().fetch(node.getTitle());
        if (!(item instanceof ContentItem)) {
            return null;
        }
        ContentItem content = (ContentItem) item;
        String title = content.getHeaderRef();
        if (title == null) {
            title = content.getLabel();
        }
        String text = content.getRefValue();
        return new FormScreen(content, text == null ? "" : text, title);
    }

    /**
     * Frees the caches' memory when less than a quarter of the heap is free.
     */
    public static void checkMemory() {
        Runtime rt = Runtime.getRuntime();
        if (rt.freeMemory() < rt.totalMemory() / 4) {
            CacheRegistry.releaseMemory();
        }
    }

    /**
     * The network operator code; MIDP tells none, so it is empty.
     */
    public static String getOperatorCode() {
        return "";
    }

    /**
     * Remembers the operator code the last list request was made for (setting 151).
     */
    public static void saveOperatorCode() {
        Settings.put((short) 151, getOperatorCode());
        Settings.save();
    }
}
