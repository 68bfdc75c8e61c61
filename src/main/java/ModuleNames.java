/**
 * Holds a fixed table of module name strings; check accepts a message and module id and does
 * nothing with them.
 */
public final class ModuleNames {

    private static String[] moduleNames = {"browse", "engine", "installation", "network", "protocol",
        "purchase", "query", "ui", "util", "fw.connection", "fw.content", "fw.persistence",
        "fw.resource", "fw.task", "fw.ui", "fw.util", "fw.xml", "fw.service"};

    public static void check(Object message, short moduleID) {
    }
}
