package stub;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the services' server: its reader and writer of the CSV lines the
 * app's CsvTokenizer reads and its ProtocolRequestBuilder writes (',' separated, a field in "..."
 * when it is empty or holds ',' or '"', \" for a quote inside, every '\' dropped on reading).
 */
public final class Csv {
    private Csv() {
    }

    /** Splits one line into its fields. */
    public static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        int pos = 0;
        int n = line.length();
        while (true) {
            boolean quoted = pos < n && line.charAt(pos) == '"';
            int start = quoted ? pos + 1 : pos;
            char end = quoted ? '"' : ',';
            int stop = line.indexOf(end, start);
            while (stop >= 1 && line.charAt(stop - 1) == '\\') {
                stop = line.indexOf(end, stop + 1);
            }
            if (stop == -1) {
                stop = n;
            }
            fields.add(line.substring(start, stop).replace("\\", ""));
            int next = stop + (quoted ? 2 : 1);
            if (next >= n) {
                return fields;
            }
            pos = next;
        }
    }

    /** Joins the fields into one line; null is written as an empty field. */
    public static String join(List<?> fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String f = fields.get(i) == null ? "" : String.valueOf(fields.get(i)).replace("\\", "");
            boolean quote = f.isEmpty() || f.indexOf(',') != -1 || f.indexOf('"') != -1;
            if (quote) {
                sb.append('"').append(f.replace("\"", "\\\"")).append('"');
            } else {
                sb.append(f);
            }
        }
        return sb.toString();
    }
}
