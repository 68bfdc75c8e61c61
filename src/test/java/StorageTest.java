import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Issue 2: storage, chunking, settings and the serializer rules under MicroEmulator's RMS. */
public class StorageTest {

    private Storage storage;

    @Before
    public void setUp() {
        TestEmulator.start();
        storage = Storage.getInstance();
    }

    @Test
    public void objectGraphReadsBackEqual() {
        WordCounter counter = new WordCounter("words");
        counter.increment("a");
        counter.increment("a");
        counter.increment("b");
        TimedCache timed = new TimedCache();
        timed.put("old", 1L);
        timed.put("never", -1L);
        Vector messages = new Vector();
        messages.addElement(new StatusMessage(-1, "text", (byte) 1));
        messages.addElement(new StatusMessage(7, null, (byte) 2));
        Hashtable graph = new Hashtable();
        graph.put("counter", counter);
        graph.put("timed", timed);
        graph.put("messages", messages);

        storage.saveObject("graph", graph);
        Hashtable back = (Hashtable) storage.loadObject("graph");

        WordCounter c = (WordCounter) back.get("counter");
        assertEquals("words", c.getName());
        assertEquals(counter.getCounts(), c.getCounts());
        TimedCache t = (TimedCache) back.get("timed");
        assertTrue(t.isExpired("old"));
        assertFalse(t.isExpired("never"));
        Vector m = (Vector) back.get("messages");
        assertEquals("text", ((StatusMessage) m.elementAt(0)).localize(null));
        assertEquals(7, ((StatusMessage) m.elementAt(1)).getCode());
    }

    @Test
    public void chunkedStoreReadsBackWhole() {
        byte[] data = new byte[65000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        storage.saveBytes("big", data);
        assertArrayEquals(data, storage.loadBytes("big"));
    }

    @Test
    public void chunkedStoreIsListedUnderItsNameAndDeletedWhole() {
        storage.saveBytes("big", new byte[30001]);
        storage.saveBytes("small", new byte[10]);
        Vector names = storage.listStores();
        assertEquals(2, names.size());
        assertTrue(names.contains("big") && names.contains("small"));

        storage.deleteStore("big");
        assertEquals(Arrays.asList(new String[] {"small"}), Arrays.asList(RecordStore.listRecordStores()));
    }

    @Test
    public void settingsSurviveSaveAndNewStart() {
        Settings.put((short) 114, "1.2.3");
        Settings.put((short) 100, "true");
        Settings.put((short) 126, "5");
        assertTrue("start and put create no store", storage.listStores().isEmpty());

        Settings.save();
        Settings.start(new TestEmulator.TestMidlet());

        assertEquals("1.2.3", Settings.getString((short) 114));
        assertTrue(Settings.isTrue((short) 100));
        assertEquals(5, Settings.getInt((short) 126));
        assertNull(Settings.get((short) 160));
    }

    @Test
    public void serializerTagsRoundTripAndUnknownIdsFail() throws IOException {
        CircularQueue queue = new CircularQueue(2);
        queue.enqueue("x");
        queue.enqueue("y");
        queue.enqueue("z");
        Vector values = new Vector();
        Object[] plain = {null, "s", new Byte((byte) 1), new Short((short) 2), new Integer(3), new Long(4),
            Boolean.TRUE, new Date(5)};
        for (int i = 0; i < plain.length; i++) {
            values.addElement(plain[i]);
        }
        values.addElement(queue);

        Vector back = (Vector) read(write(values));
        for (int i = 0; i < plain.length; i++) {
            assertEquals(plain[i], back.elementAt(i));
        }
        CircularQueue q = (CircularQueue) back.elementAt(plain.length);
        assertEquals(2, q.capacity());
        Enumeration e = q.elements();
        assertEquals("y", e.nextElement());
        assertEquals("z", e.nextElement());

        try {
            write(new Object());
            fail("unsupported type");
        } catch (IllegalArgumentException expected) {
        }
        // a class id no class has
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1002);
        out.writeShort(999);
        storage.saveBytes("bad", bytes.toByteArray());
        try {
            storage.loadObject("bad");
            fail("class id 999");
        } catch (StorageException expected) {
        }
        storage.saveBytes("bad", new byte[] {0, 9});
        try {
            storage.loadObject("bad");
            fail("unknown tag");
        } catch (StorageException expected) {
        }
    }

    @Test
    public void storeNamesAreLimited() {
        String thirty = "abcdefghijklmnopqrstuvwxyz1234";
        storage.saveObject(thirty, "v");
        assertEquals("v", storage.loadObject(thirty));
        String[] bad = {thirty + "5", "", null, "a~b"};
        for (int i = 0; i < bad.length; i++) {
            try {
                storage.saveBytes(bad[i], new byte[1]);
                fail("name " + bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            storage.loadObject("missing");
            fail("missing store");
        } catch (StorageException expected) {
        }
    }

    private static byte[] write(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Serializer.writeObject(value, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static Object read(byte[] bytes) {
        return Serializer.readObject(new DataInputStream(new ByteArrayInputStream(bytes)));
    }
}
