/*
 * These tests run storage under MicroEmulator's in-memory RMS and check that what goes in comes
 * back the same. They cover object graphs, large byte arrays kept in chunks, settings, serializer
 * tags, store-name limits, slow streams and a hand-built gzip stream. Each test gets empty record
 * stores from setUp. So the store listings and missing-store failures below do not depend on what
 * other tests left behind. The write and read helpers use Serializer directly, and the other
 * checks go through the Storage instance.
 */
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
        // TestEmulator.start deletes every record store and starts Settings afresh, so the exact
        // store counts asserted below hold in any test order.
        TestEmulator.start();
        storage = Storage.getInstance();
    }

    @Test
    public void objectGraphReadsBackEqual() {
        // Two increments of "a" and one of "b" give counts that differ per word, so a mixed-up map
        // would fail the getCounts comparison.
        WordCounter counter = new WordCounter("words");
        counter.increment("a");
        counter.increment("a");
        counter.increment("b");
        TimedCache timed = new TimedCache();
        // After the round trip, 1L must still read as expired and -1L as never expiring, so both
        // stored values have to survive.
        timed.put("old", 1L);
        timed.put("never", -1L);
        Vector messages = new Vector();
        messages.addElement(new StatusMessage(-1, "text", (byte) 1));
        // A null text and a non-negative code test the opposite case from the first message.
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
            // The pattern i * 31 changes from byte to byte. For example, byte 9 holds 279 & 0xFF =
            // 23. A chunk that is dropped or read back out of order would therefore fail the array
            // comparison.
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
        // Two names prove that the 30001-byte store is listed once under its own name, whatever
        // records hold its chunks.
        assertEquals(2, names.size());
        assertTrue(names.contains("big") && names.contains("small"));

        storage.deleteStore("big");
        // The raw RMS listing is checked rather than listStores, so any leftover record store of
        // "big" would show up here.
        assertEquals(Arrays.asList(new String[] {"small"}), Arrays.asList(RecordStore.listRecordStores()));
    }

    @Test
    public void settingsSurviveSaveAndNewStart() {
        Settings.put((short) 114, "1.2.3");
        Settings.put((short) 100, "true");
        Settings.put((short) 126, "5");
        // Nothing reaches RMS until Settings.save, so a crash before saving loses the puts.
        assertTrue("start and put create no store", storage.listStores().isEmpty());

        Settings.save();
        // Restarting Settings reads the values back from the saved store. Key 160 was never put,
        // so it stays null.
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
        // The queue holds two items, so enqueueing "z" pushes out the oldest, "x". The read-back
        // copy must keep both the capacity and the order y, z.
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
            // A plain Object has no serializer tag, so writing it is refused before anything is
            // stored.
            write(new Object());
            fail("unsupported type");
        } catch (IllegalArgumentException expected) {
        }
        // a class id no class has
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1002);
        out.writeShort(999);
        // loadObject reports an unknown class id as a StorageException rather than returning an
        // object.
        storage.saveBytes("bad", bytes.toByteArray());
        try {
            storage.loadObject("bad");
            fail("class id 999");
        } catch (StorageException expected) {
        }
        // These two bytes do not form a tag the serializer knows, so loading fails the same way.
        storage.saveBytes("bad", new byte[] {0, 9});
        try {
            storage.loadObject("bad");
            fail("unknown tag");
        } catch (StorageException expected) {
        }
    }

    @Test
    public void storeNamesAreLimited() {
        // Thirty characters is the longest name accepted. One more character, an empty name, null
        // or a name containing '~' are all rejected with IllegalArgumentException.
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

    @Test
    public void storedImagesAndGzipDataReadBackWhole() throws IOException {
        // a stream that hands out one byte a call, as a record or file stream may
        byte[] stored = write(new DatedImage(new Date(5), new byte[] {1, 2, 3, 4}));
        // Each read hands back at most one byte, so the reader has to loop until its buffer is
        // full. Writing the result again and comparing bytes shows that nothing was cut short.
        Object back = Serializer.readObject(new DataInputStream(new ByteArrayInputStream(stored) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertArrayEquals(stored, write(back));

        // gzip with an extra field; a dynamic block whose last run of zeros passes from the
        // literal lengths (258) into the distance lengths (2); it holds "AA"
        StringBuffer b = new StringBuffer();
        // last block, dynamic, 258 literal and 2 distance lengths, 18 code length lengths
        bits(bits(bits(bits(bits(b, 1, 1), 2, 2), 1, 5), 1, 5), 14, 4);
        // DEFLATE sends code length lengths in its permuted order. Position 1 is symbol 17 (length
        // 2), position 2 is symbol 18 (length 1), and the last position, 17, is symbol 1 (length
        // 2).
        int[] codeLengthLengths = {0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};
        for (int i = 0; i < codeLengthLengths.length; i++) {
            bits(b, codeLengthLengths[i], 3);
        }
        // codes 18 = 0, 1 = 10, 17 = 11: 65 zeros, 'A' 1, 190 zeros, end of block 1, 3 zeros;
        // then the data: 'A' = 0, 'A', end of block = 1
        bits(bits(bits(b.append('0'), 54, 7).append("100"), 127, 7).append('0'), 41, 7);
        // The first 65 + 1 + 190 + 1 = 257 lengths are literal lengths. Of the three zeros from
        // symbol 17, one is literal 257 and two are the distance lengths, so this one run crosses
        // between the two tables.
        bits(b.append("1011"), 0, 3).append("001");
        // The first 14 bytes hold the header. The partial last byte and the bytes after the bit
        // string are left zero.
        byte[] data = new byte[14 + b.length() / 8 + 9];
        byte[] header = {0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 0, 0, 2, 0, 9, 9};
        System.arraycopy(header, 0, data, 0, header.length);
        for (int i = 0; i < b.length(); i++) {
            // Bit i goes to byte 14 + i / 8 at position i % 8, lowest bit first. For example, bit
            // 10 becomes bit 2 of byte 15.
            data[14 + i / 8] |= (b.charAt(i) - '0') << (i % 8);
        }
        InflaterStream in = new InflaterStream(new ByteArrayInputStream(data));
        assertEquals('A', in.read());
        assertEquals('A', in.read());
        assertEquals(-1, in.read());
    }

    /** Appends the value's low n bits, lowest first, as DEFLATE packs its fields. */
    private static StringBuffer bits(StringBuffer b, int value, int n) {
        for (int i = 0; i < n; i++) {
            b.append((value >> i) & 1);
        }
        return b;
    }

    /**
     * Writes through Serializer alone, with no record store involved.
     */
    private static byte[] write(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Serializer.writeObject(value, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static Object read(byte[] bytes) {
        return Serializer.readObject(new DataInputStream(new ByteArrayInputStream(bytes)));
    }
}
