import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Billing;
import stub.StubServer;

/**
 * Issue 5 jobs 1 and 2: a request from the running app reaches the stand-in, and the content its
 * reply carries arrives in the service cache and marks the service as having new content.
 */
public class ServerRequestJobTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        stub = new StubServer(new Billing());
        stub.start(0);
        AppStart.start(stub);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void menuListRequestReachesServerAndPageCommandBringsContent() throws Exception {
        // the first start stored the JAD's server address as phone book entry 0
        assertEquals(stub.getUrl(), PhoneBook.getInstance().getEntry((short) 0).getAddress());
        // a menu holding the id3_7 node sends the list request when it is shown
        AppController.getInstance().getVisibleState().prepareAndShow();
        assertTrue(AppStart.await(() -> stub.getReceived().contains("list,root")));
        // EventBus handled the reply: the first item of each top-menu service is stored
        assertTrue(AppStart.await(() -> CacheRegistry.getServiceCache().getRecord("weather", "weather 1") != null));
        SavedRecord first = CacheRegistry.getServiceCache().getRecord("news", "news 1");
        assertTrue(AppStart.await(() -> CacheRegistry.getStringCache().get("news").hasEntries()));

        // the received page's "Next" command asks for the next item, which arrives the same way
        first.getChild(1).getCommand("next").send();
        assertTrue(AppStart.await(() -> stub.getReceived().contains("fields,news,news 2,1")));
        assertTrue(AppStart.await(() -> CacheRegistry.getServiceCache().getRecord("news", "news 2") != null));
        SavedRecord second = CacheRegistry.getServiceCache().getRecord("news", "news 2");
        assertEquals("news 2", second.getFirstChildName());
        assertTrue(second.isEnabled());
    }
}
