/**
 * The program's texts by numeric id. The texts themselves are not part of these sources, so every
 * id is served by a placeholder that names it ("#" and the id, distinct per id, never null); the
 * forms that take parameters show them after the placeholder.
 */
public final class Strings {

    private Strings() {
    }

    public static String get(int id) {
        return "#" + id;
    }

    public static String get(int id, String[] params) {
        StringBuffer sb = new StringBuffer(get(id));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                sb.append(' ').append(params[i]);
            }
        }
        return sb.toString();
    }

    public static String getString(int id) {
        return get(id);
    }

    public static String getString(int id, String[] params) {
        return get(id, params);
    }

    public static String format(int id, String[] params) {
        return get(id, params);
    }
}
