import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Billing;
import stub.StubServer;

/**
 * The rules server requests and replies rest on (issue 5): the parsing of each reply kind, the
 * PhoneBook's choice of address and SendTask's retries.
 */
public class ServerProtocolRulesTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        DisplayManager.setDisplay(TestEmulator.display());
        for (Class c : new Class[] {PhoneBook.class, EventBus.class, LogStore.class, AdvertRegistry.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        stub = new StubServer(new Billing());
        stub.start(0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void eachReplyKindIsParsedIntoWhatItsHandlerReads() throws Exception {
        String url = stub.getUrl();
        PhoneBook.getInstance().store(new ServerAddress((short) 0, url, null, -1));
        final Object[] got = new Object[6];
        EventBus.getInstance().addScreenListener("k", new ScreenListener() {
            public void onListLoaded(short type, String code, Vector status, Hashtable table) {
                got[0] = new Short(type);
                got[1] = code;
                got[2] = status;
                got[3] = table;
            }

            public void onDisplayChanged(boolean visible, String alternate) {
                got[4] = Boolean.valueOf(visible);
                got[5] = alternate;
            }
        });
        ResponseHandler.getInstance().onResponse(url, "1,k,3,user1,2,de,fr,1,p1,Form\n9,k,F,unpaid");
        assertEquals(new Short((short) 3), got[0]);
        assertEquals("user1", got[1]);
        assertEquals(Arrays.asList("de", "fr"), got[2]);
        assertTrue(((Hashtable) got[3]).get("p1") instanceof FormPage);
        assertEquals(Boolean.FALSE, got[4]);
        assertEquals("unpaid", got[5]);

        // 12: an advert, indexed by its keywords, its page attached, its log opened
        ResponseHandler.getInstance().onResponse(url, "12,svc1,ad1,1,5,1,\"Hot, new\",2,svc1,other,Title,Body");
        Advertisement ad = AdvertRegistry.getInstance().findAdvert("other", (short) 5, null);
        assertEquals("ad1", ad.getAdUnitId());
        assertEquals("Hot, new", ad.createTicker().getString());
        assertEquals("Title", ad.getPage().getTitle());
        assertNotNull(LogStore.getInstance().getEntry("ad1"));

        // 8: ParentUpdateHandler's layout renews a catalogue list and names it to message listeners
        ExpiringRecord list = new ExpiringRecord("list1");
        list.setValue("svc1");
        CacheRegistry.getModelCache().addFile("list1", list);
        MailNode root = CacheRegistry.getStringCache().get("root");
        root.addChild(new MailNode("list1"));
        CacheRegistry.getStringCache().update(root);
        final String[] label = new String[1];
        EventBus.getInstance().addMessageListener(new MessageListener() {
            public void onMessage(String l) {
                label[0] = l;
            }
        });
        ResponseHandler.getInstance().onResponse(url,
                "8,k,list1,1,item1,Item one,1,p1,Option,1.00,1,1,1,2,2099-01-01T00:00:00,v2");
        assertEquals("list1", label[0]);
        assertEquals("item1", ((MailNode) CacheRegistry.getStringCache().get("list1").getChildren().elementAt(0)).getName());
        ContentItem item = (ContentItem) CacheRegistry.getModelCache().fetch("item1");
        assertEquals("svc1", item.getKey());
        assertEquals(2, item.getChildren()[0].findOption(2).getPaymentType());
        assertEquals("v2", list.getValue());

        // unparseable: an unknown event, a bad field, a refused value; each shows a warning and
        // the lines before the bad one stay handled
        ResponseHandler.getInstance().onResponse(url, "12,svc2,ad2,1,5,1,T,1,svc2,\"\",\"\"\n77,k");
        assertNotNull(AdvertRegistry.getInstance().findAdvert("svc2", (short) 5, null));
        assertTrue(DisplayManager.getInstance().getCurrent() instanceof AlertView);
        for (String bad : new String[] {"x,k", "1,k,notanumber", "12,svc3,ad3,9,5,1,T,0,,"}) {
            DisplayManager.getInstance().remove(DisplayManager.getInstance().getCurrent());
            ResponseHandler.getInstance().onResponse(url, bad);
            assertTrue(bad, DisplayManager.getInstance().getCurrent() instanceof AlertView);
        }
        assertNull(AdvertRegistry.getInstance().findAdvert("svc3", (short) 5, null));
        // a reply from an address the PhoneBook does not hold is dropped
        ResponseHandler.getInstance().onResponse("http://127.0.0.2/x", "12,svc4,ad4,1,5,1,T,1,svc4,\"\",\"\"");
        assertNull(AdvertRegistry.getInstance().findAdvert("svc4", (short) 5, null));
    }

    @Test
    public void phoneBookChoosesTheRequestAddress() throws Exception {
        PhoneBook book = PhoneBook.getInstance();
        Action none = SendTask.NULL_LISTENER;
        try {
            ProtocolRequestBuilder.getInstance().sendListRequest("n", none);
            fail("no address");
        } catch (ServiceException expected) {
        }
        assertFalse(book.matchesNumber("http://a/0", (short) 0));
        book.store(new ServerAddress((short) 0, "http://a/0", null, -1));
        assertTrue(book.matchesNumber("http://a/0", (short) 0));
        book.store(new ServerAddress((short) 1, "http://a/1", null, -1));
        book.store(new ServerAddress((short) 5, "http://a/5", null, -1));
        try {
            book.store(new ServerAddress((short) 0, "http://b/0", null, -1));
            fail("entry 0 is written once");
        } catch (IllegalArgumentException expected) {
        }
        // default active: entry 0 for everything
        assertEquals("http://a/0", ProtocolRequestBuilder.getInstance().sendCloseRequest("s", none).getNumber());
        // server event 2 turns the default off (and stores the book)
        EventBus.getInstance().handleReply("http://a/0", "2,*");
        SmsMessage list = ProtocolRequestBuilder.getInstance().sendListRequest("n", none);
        assertEquals("http://a/1", list.getNumber());
        assertEquals("list,n", list.getBody());
        // a field holding "," or '"' goes in quotes, with \" for a quote
        assertEquals("list,\"a,\\\"b\\\"\"", ProtocolRequestBuilder.getInstance().sendListRequest("a,\"b\"", none).getBody());
        assertSame(none, list.getOwner());
        assertEquals("http://a/5", ProtocolRequestBuilder.getInstance().sendCloseRequest("s", none).getNumber());
        // an expired entry 1 falls back to entry 0, which turns the default on again
        book.store(new ServerAddress((short) 1, "http://a/1", null, 1));
        assertEquals("http://a/0", ProtocolRequestBuilder.getInstance().sendListRequest("n", none).getNumber());
        assertEquals("http://a/0", ProtocolRequestBuilder.getInstance().sendCloseRequest("s", none).getNumber());
        // the book survives a restart
        Field f = PhoneBook.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        assertEquals("http://a/5", PhoneBook.getInstance().getEntry((short) 5).getAddress());
    }

    /** Records what SendTask reports to a request's owner. */
    static final class Owner implements Action {
        final Vector results = new Vector();

        public void onResult(String error, boolean failed) {
            results.addElement(error == null ? "sent" : error);
        }
    }

    @Test
    public void sendTaskRetriesThenReportsTheFailure() throws Exception {
        // a reply other than 200: three attempts, then the owner hears the error
        Owner owner = new Owner();
        new SendTask(new SmsMessage(null, "nosuchkind,k", (short) 0, stub.getUrl(), null, owner)).run();
        assertEquals(3, stub.getReceived().size());
        assertEquals(Arrays.asList("HTTP error: 400"), owner.results);

        // the server down: three attempts, then the error
        int port = stub.getPort();
        stub.stop();
        owner = new Owner();
        new SendTask(new SmsMessage(null, "list,n", (short) 0, "http://127.0.0.1:" + port + "/service", null, owner)).run();
        assertEquals(1, owner.results.size());
        assertTrue(((String) owner.results.elementAt(0)).startsWith("GPRS error"));

        // an SMS number goes through SmsSender; MicroEmulator's sms connection cannot send
        owner = new Owner();
        new SendTask(new SmsMessage(null, "list,n", (short) 0, "+15550100", null, owner)).run();
        assertTrue(((String) owner.results.elementAt(0)).startsWith("SMS error"));

        // without an owner the failure is shown as a warning
        DisplayManager.getInstance().remove(DisplayManager.getInstance().getCurrent());
        new SendTask(new SmsMessage(null, "list,n", (short) 0, "http://127.0.0.1:" + port + "/service", null, null)).run();
        assertTrue(DisplayManager.getInstance().getCurrent() instanceof AlertView);
        stub.start(0);
    }
}
