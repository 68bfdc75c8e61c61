import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Billing;
import stub.StubServer;

/**
 * Issue 5 job 3: the first start of a new version with nothing to restore sends ProfileSync's
 * sync request, and the stand-in's reply (event 13) ends the sync.
 */
public class ProfileSyncJobTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        stub = new StubServer(new Billing());
        stub.start(0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void newVersionSendsSyncAndItsReplyEndsIt() throws Exception {
        // the stores of an older version, with an old server address
        Settings.put((short) 114, "0.9.0");
        Settings.save();
        PhoneBook.getInstance().store(new ServerAddress((short) 0, "http://127.0.0.1:1/old", null, -1));
        PhoneBook.getInstance().save();
        java.lang.reflect.Field f = PhoneBook.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);

        AppStart.start(stub);
        assertTrue(AppStart.await(() -> stub.getReceived().contains("sync,*")));
        assertTrue(AppStart.await(() -> !ProfileSync.getInstance().allow((byte) 0)));
        // the upgrade dropped the old phone book; the JAD's address took its place
        assertEquals(stub.getUrl(), PhoneBook.getInstance().getEntry((short) 0).getAddress());
        assertEquals(TestEmulator.midlet().getAppProperty("MIDlet-Version"), Settings.getString((short) 114));
    }
}
