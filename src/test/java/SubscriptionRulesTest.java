/*
 * These tests share one AppDriver, started once for the class and stopped after the last test.
 * PurchaseItem, Unsubscription, SubscriptionStore, Settings and PhoneBook state therefore carries
 * from one test to the next. Tests that start a purchase or unsubscription cancel its timer at the
 * end. The test that removes a server address puts it back in a finally block. Each test drives a
 * rule through the running program's singletons, then checks the program's alerts, options or
 * stored records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7: the rules the service options rest on, on one started program. */
public class SubscriptionRulesTest {

    private static AppDriver app;

    @BeforeClass
    public static void start() throws Exception {
        app = new AppDriver();
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    /** Waits until the purchase of the key has the server's answer. */
    private static PurchaseItem opened(String key) throws Exception {
        // getInstance hands out the shared item for the key, so the listener and state set here
        // are seen by any other test that uses the same key.
        PurchaseItem p = PurchaseItem.getInstance(key);
        p.setListener(AppController.getInstance().getRootChannel());
        p.open();
        // The loop polls for at most 50 × 100 ms, about five seconds. It returns the item even if
        // it is still not activated, and the caller asserts on that.
        for (int i = 0; i < 50 && !p.isActivated(); i++) {
            Thread.sleep(100);
        }
        return p;
    }

    @Test
    public void requestTaskTakesRepliesOnlyAfterItsSendAndGivesUpAfterThreeTries() throws Exception {
        PurchaseItem early = PurchaseItem.getInstance("weather");
        early.onListLoaded((short) 1, "u", new Vector(), null);
        assertFalse("a reply before any request is ignored", early.isActivated());
        // Cancels the item's timer so it cannot fire into later tests that share this program.
        early.cancelTimer();

        PurchaseItem p = opened("news");
        assertTrue(p.isActivated());
        // a third resend whose answer names another user: given up
        p.retryCount = 3;
        p.onResult(null, false);
        p.onListLoaded((short) 1, "someone else", new Vector(), null);
        // After giving up, the program shows alert 748, stores nothing under "news" and refuses
        // allow.
        assertEquals(Strings.get(748), AppDriver.alertText());
        assertFalse(PurchaseItem.isStored("news"));
        assertFalse(p.allow((byte) 10));
    }

    @Test
    public void subscriptionStoreFilesRecordsByServiceAndSavesAtOnce() throws Exception {
        SubscriptionStore store = SubscriptionStore.getInstance();
        ResourceRecord rec = new ResourceRecord("games");
        store.subscribe(rec);
        assertTrue(store.isSubscribed("games"));
        assertFalse(store.isSubscribed("puzzle"));
        // A copy loaded straight from Storage already shows the change, so subscribe saves at once
        // without any separate save call.
        assertTrue(((SubscriptionStore) Storage.getInstance().loadObject("Subscriptions")).isSubscribed("games"));
        store.unsubscribe("games");
        assertFalse(((SubscriptionStore) Storage.getInstance().loadObject("Subscriptions")).isSubscribed("games"));
    }

    @Test
    public void optionStatesFollowThePurchaseState() throws Exception {
        SubscriptionManager.refreshService("weather");
        assertFalse("subscribe is open", AppDriver.option("subscribe_weather").isEnabled());
        assertTrue("unsubscribe needs a subscription", AppDriver.option("unsub_weather").isEnabled());
        assertEquals(Strings.get(1009), AppDriver.option("unsub_weather").getTitle());
        PurchaseItem.getInstance("weather").setType(PurchaseItem.TYPE_SUBSCRIPTION);
        // The second refresh is what brings the new purchase type into the options checked below.
        SubscriptionManager.refreshService("weather");
        assertTrue("a pending purchase blocks another", AppDriver.option("subscribe_weather").isEnabled());
        assertEquals(Strings.get(981), AppDriver.option("subscribe_weather").getTitle());
        // Cancels the purchase item's timer so it cannot fire into later tests that share this
        // program.
        PurchaseItem.getInstance("weather").cancelTimer();
    }

    @Test
    public void refreshTaskExpiresAfterTheSetMinutesAndReschedulesBefore() throws Exception {
        // The expiry limit is taken from setting 126 as one minute, which is 60000 ms.
        Settings.put((short) 126, "1");
        Unsubscription s = Unsubscription.getInstance("timed");
        s.setListener(AppController.getInstance().getRootChannel());
        s.message = ProtocolRequestBuilder.getInstance().sendCloseRequest("timed", s);
        s.reschedule(false);
        // The timestamp is fresh at this point, so this run only reschedules.
        new RefreshTask(s).run();
        assertFalse(s.isExpired());
        // Moving the timestamp back 61000 ms takes it past the 60000 ms limit, so the
        // unsubscription now counts as expired.
        s.timestamp = new Date(System.currentTimeMillis() - 61000L);
        assertTrue(s.isExpired());
        new RefreshTask(s).run();
        // the expiry prompt (renew or cancel) is waiting for the menu
        NotificationCenter.getInstance().dispatch("timed");
        assertEquals(Strings.get(1037, new String[] {null}), AppDriver.alertText());
        // it holds back the next prompt till it is answered; one with no callback closes on its answer
        Displayable prompt = AppDriver.current();
        NotificationCenter.getInstance().register("timed", (byte) 4, null);
        assertTrue(AppDriver.current() == prompt);
        // This second dispatch brings up the prompt that was held back.
        NotificationCenter.getInstance().dispatch("timed");
        Displayable second = AppDriver.current();
        AppDriver.press(CommandHandler.CMD_SEND, second);
        // The held prompt was registered with a null callback, so pressing send closes it.
        assertFalse(AppDriver.current() == second);
        s.cancelTimer();
    }

    @Test
    public void aSubscribeWhoseSendFailedCanBeTriedAgain() throws Exception {
        // Starts from the home screen so the alerts below appear over a known screen.
        AppDriver.home();
        ServerAddress server = PhoneBook.getInstance().getEntry((short) 0);
        // Without entry 0 the send has no server address, so it fails with an alert. The finally
        // block restores the entry for later tests.
        PhoneBook.getInstance().removeEntry((short) 0);
        Unsubscription s = Unsubscription.getInstance("news");
        s.setListener(AppController.getInstance().getRootChannel());
        try {
            s.unsubscribe();
            // The first alert is removed, so the second wait cannot be met by it still showing.
            // Only a new alert from the retry can pass.
            DisplayManager.getInstance().remove(AppDriver.waitForAlert("no server address"));
            s.unsubscribe();
            AppDriver.waitForAlert("no server address");
        } finally {
            PhoneBook.getInstance().store(server);
            s.cancelTimer();
        }
    }

    @Test
    public void nameConfirmationWithoutAnOfferedLocaleSavesTheName() throws Exception {
        // The buffer records calls in order. The exact text "name 4711" shows that saveName ran
        // once and selectLocale never ran for the locale that was not offered.
        final StringBuffer told = new StringBuffer();
        LanguageSelectionFlow flow = new LanguageSelectionFlow(new ActionHandler() {
            public void selectLocale(String locale) { told.append("locale ").append(locale); }
            public void saveName(String name) { told.append("name ").append(name); }
            public void cancel() { }
            public void finish() { }
            public void saveChanges() { }
            public void discardChanges() { }
        });
        Vector offered = new Vector();
        offered.addElement("de");
        flow.showNameConfirmation("4711", "de", offered, false);
        flow.showNameConfirmation("4711", "fr", offered, false);
        AppDriver.press(CommandHandler.CMD_SELECT);
        assertEquals("name 4711", told.toString());
        // Releases the flow's screens so they do not stay behind for later tests.
        flow.releaseDisplayables();
    }

    @Test
    public void purchaseOptionsReadFromOneRecordAreEqual() throws Exception {
        StoreItem option = new StoreItem("weather_sub");
        option.setIconUrl("/icon.png");
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        option.writeTo(record);
        StoreItem a = new StoreItem();
        StoreItem b = new StoreItem();
        a.readFrom(new ByteArrayInputStream(record.toByteArray()));
        b.readFrom(new ByteArrayInputStream(record.toByteArray()));
        // Two items read from the same record must give the same equals and hashCode results for
        // the record's contents.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
