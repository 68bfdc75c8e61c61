import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Sets up MicroEmulator's context for tests the way its Headless start does: the headless device,
 * RMS in memory, the app properties of the built JAD, and a MIDlet. start() gives every test empty
 * record stores, a fresh MIDlet, Storage initialised and Settings started.
 */
public final class TestEmulator {

    private static Common emulator;
    private static MIDlet midlet;

    /** A MIDlet that does nothing by itself; tests drive the code under test directly. */
    public static class TestMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private TestEmulator() {
    }

    public static synchronized MIDlet start() {
        if (emulator == null) {
            emulator = (Common) read(Headless.class, "emulator", new Headless());
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            try {
                InputStream in = new FileInputStream(jadFile());
                ((JadProperties) read(Common.class, "jad", emulator)).read(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        emulator.getRecordStoreManager().deleteStores();
        midlet = new TestMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        Storage.init(new RecordStoreHelper(), new Placeholder());
        Settings.start(midlet);
        return midlet;
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    /** Sets (or, with null, removes) an app property as if the JAD carried it. */
    public static void setAppProperty(String key, String value) {
        JadProperties jad = (JadProperties) read(Common.class, "jad", emulator);
        if (value == null) {
            jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(key));
        } else {
            jad.getMainAttributes().putValue(key, value);
        }
    }

    /** The JAD the build filtered (beside test-classes), else the source JAD. */
    private static File jadFile() {
        try {
            File classes = new File(TestEmulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File built = new File(classes.getParentFile(), "app.jad");
            return built.exists() ? built : new File("src/main/jad/app.jad");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class type, String name, Object target) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
