import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: the service options, each run from the menu through its command handler against the
 * stand-in server, on one started program, in job order (later jobs use the subscriptions earlier
 * ones bought, or buy them).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceOptionsTest {

    private static AppDriver app;

    @BeforeClass
    public static void start() throws Exception {
        app = new AppDriver();
        // the requests' waiting period, in minutes, as the server sets it
        Settings.put((short) 126, "5");
        // the descriptor's setting mode, which picks the warning for an empty user id
        TestEmulator.setAppProperty("App-Setting-Mode", "0");
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    @Before
    public void toTop() throws Exception {
        AppDriver.home();
    }

    /** From the service's option to the list of its purchase options. */
    private static void options(String service, String option) throws Exception {
        AppDriver.openService(service);
        AppDriver.open(option);
        // the request's notice, then the notice that the purchase options arrived: YES goes on
        AppDriver.press(AppCommand.HIDE, AppDriver.waitForAlert(Strings.get(1084)));
        AppDriver.press(CommandHandler.CMD_SEND, AppDriver.waitForAlert(Strings.get(992)));
        AppDriver.waitFor(List.class);
    }

    /** From the service's option to the answer, taking the first option and method. */
    private static void buy(String service, String option) throws Exception {
        options(service, option);
        AppDriver.press(AppCommand.SELECT);
        AppDriver.waitFor(List.class);
        AppDriver.press(AppCommand.SELECT);
        AppDriver.waitFor(Form.class);
        AppDriver.press(CommandHandler.CMD_SELECT);
    }

    /** A paid subscription of the service, the way a user gets one. */
    private static void subscribe(String service) throws Exception {
        app.paid.add(service);
        buy(service, "subscribe_" + service);
        for (int i = 0; i < 50 && !SubscriptionStore.getInstance().isSubscribed(service); i++) {
            Thread.sleep(100);
        }
        AppDriver.home();
    }

    /**
     * The service's location option (action 23), reached as a user does: the settings command on
     * the service's message list opens the service's settings folder in the menu.
     */
    private static void pushConfiguration(String service) throws Exception {
        AppDriver.home();
        AppDriver.openService(service);
        AppDriver.open("inbox_service_" + service);
        AppDriver.press(SubscriptionManager.SERVICE_SETTINGS);
        assertTrue(AppDriver.showing(AppDriver.menu()));
        AppDriver.open("srv_lo_service_settings_" + service);
    }

    /**
     * Waits until the request's thread has handled the answer (it restarts the expiry timer and
     * lets the menu's channel show the prompts it held back) and the subscriptions' timer has run
     * the tasks due by then: with no waiting time, every prompt is up.
     */
    private static void awaitAnswer() throws Exception {
        for (int i = 0; i < 50 && sending(); i++) {
            Thread.sleep(100);
        }
        assertFalse("answer handled", sending());
        Field scheduler = SubscriptionBase.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        final Object done = new Object();
        synchronized (done) {
            ((Timer) scheduler.get(null)).schedule(new TimerTask() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            }, 50);
            done.wait(5000);
        }
    }

    /** True while a request's thread (SendTask) runs. */
    private static boolean sending() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("SendTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts a text screen shows, top to bottom, joined by "|". */
    private static String texts(Displayable d) throws Exception {
        Field text = TextLabel.class.getDeclaredField("text");
        text.setAccessible(true);
        StringBuffer shown = new StringBuffer();
        Vector children = ((ScrollableScreen) d).getContainer().children;
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) instanceof TextLabel) {
                shown.append(shown.length() > 0 ? "|" : "").append(text.get(children.elementAt(i)));
            }
        }
        return shown.toString();
    }

    @Test
    public void job1aSubscribeUnpaidEndsInTheFailureWarning() throws Exception {
        buy("weather", "subscribe_weather");
        assertTrue(app.received("transaction,weather,"));
        AppDriver.waitForAlert("unpaid");
        assertFalse(SubscriptionStore.getInstance().isSubscribed("weather"));
        assertFalse(PurchaseItem.isStored("weather"));
    }

    @Test
    public void job1bSubscribePaidIsStoredAndOpensTheSubscribedOptions() throws Exception {
        subscribe("news");
        assertTrue(SubscriptionStore.getInstance().isSubscribed("news"));
        // the record the next start reads
        assertTrue(((SubscriptionStore) Storage.getInstance().loadObject("Subscriptions")).isSubscribed("news"));
        AppDriver.openService("news");
        AppDriver.select("sub_check_news");
    }

    @Test
    public void job1cBackOnThePurchaseOptionsLeavesTheServiceInTheMenu() throws Exception {
        options("weather", "subscribe_weather");
        AppDriver.press(CommandHandler.CMD_BACK);
        AppDriver.home();
        AppDriver.select("weather");
    }

    @Test
    public void job3StatusShowsAndUnsubscribeSendsTheCloseRequestAndBlocksTheOption() throws Exception {
        if (!SubscriptionStore.getInstance().isSubscribed("news")) {
            subscribe("news");
        }
        AppDriver.openService("news");
        AppDriver.open("sub_check_news");
        assertEquals(Strings.get(990), AppDriver.alertText());
        AppDriver.press(CommandHandler.CMD_SEND);
        assertTrue(AppDriver.showing(AppDriver.menu()));
        // the service's unsubscribe command (offered on its message list and pages)
        AppDriver.press(SubscriptionManager.SERVICE_OPTION);
        assertTrue(app.received("close,news"));
        assertTrue(AppDriver.option("unsub_news").isEnabled());
        assertEquals(Strings.get(1038, new String[] {"5"}), AppDriver.option("unsub_news").getTitle());
    }

    @Test
    public void job4ExpiredRequestPromptsAndResendAndCancelDoWhatTheySay() throws Exception {
        if (!SubscriptionStore.getInstance().isSubscribed("weather")) {
            subscribe("weather");
        }
        // no waiting time: the close request expires at once and prompts
        Settings.put((short) 126, "0");
        AppDriver.openService("weather");
        AppDriver.press(SubscriptionManager.SERVICE_OPTION);
        assertTrue(app.received("close,weather"));
        // a prompt may come before the request's answer, which restarts the timer: each answer
        // and its prompt are waited for, so that no prompt comes after the one answered
        awaitAnswer();
        AppDriver.press(StandardCommands.NO, AppDriver.waitForAlert(Strings.get(1037)));
        assertTrue("resent", app.received("close,weather", 2));
        awaitAnswer();
        Displayable answered = AppDriver.waitForAlert(Strings.get(1037));
        AppDriver.press(StandardCommands.YES, answered);
        // with no waiting time a prompt held back before YES may still come over its answer:
        // each such prompt is answered the same way until the answer (#75) shows
        for (int i = 0; i < 50; i++) {
            Displayable d = AppDriver.current();
            String text = d instanceof Alert ? ((Alert) d).getString() : "";
            if (text != null && text.startsWith(Strings.get(75))) {
                break;
            }
            if (d != answered && text != null && text.startsWith(Strings.get(1037))) {
                AppDriver.press(StandardCommands.YES, d);
                answered = d;
            }
            Thread.sleep(100);
        }
        AppDriver.waitForAlert(Strings.get(75));
        assertFalse("given up", Unsubscription.exists("weather"));
        Settings.put((short) 126, "5");
    }

    @Test
    public void job5InfoHelpAboutNoticeFriendAndAlertsOpenFromTheirOptions() throws Exception {
        // help: the catalogue root's help pair with its text; service info: the folder's name
        String root = "The services you can order.";
        String folder = "more";
        String[][] screens = {{"more_help", Strings.get(37, new String[] {root}) + "|" + Strings.get(36, new String[] {root})},
            {"more_about", Strings.get(42, new String[] {Strings.get(828)}) + "|" + Strings.get(43, new String[] {"App", "1.0.0"})},
            {"more_notice", Strings.get(173) + "|" + Strings.get(174)},
            {"more_info", folder + "|" + Strings.get(34, new String[] {folder}) + "|" + Strings.get(35, new String[] {folder})
                + "|" + Strings.get(30, new String[] {folder})}};
        for (int i = 0; i < screens.length; i++) {
            AppDriver.home();
            AppDriver.open("more");
            AppDriver.open(screens[i][0]);
            assertEquals(screens[i][0], Strings.get(41), AppDriver.current().getTitle());
            assertEquals(screens[i][0], screens[i][1], texts(AppDriver.current()));
        }
        AppDriver.home();
        AppDriver.open("more");
        AppDriver.open("more_friend");
        Form friend = (Form) AppDriver.waitFor(Form.class);
        AppDriver.press(CommandHandler.CMD_BACK);
        assertFalse(AppDriver.current() == friend);
        AppDriver.open("more_alerts");
        assertTrue(AppDriver.current() instanceof MainCanvas && !AppDriver.showing(AppDriver.menu()));
    }

    @Test
    public void job5ConfigurationPushSendsTheNewUserId() throws Exception {
        if (!SubscriptionStore.getInstance().isSubscribed("news")) {
            subscribe("news");
        }
        pushConfiguration("news");
        AppDriver.type("4711");
        AppDriver.press(CommandHandler.CMD_SELECT);
        assertTrue(app.received("auth,"));
        for (int i = 0; i < 30 && !"4711".equals(Settings.getString((short) 160)); i++) {
            Thread.sleep(100);
        }
        assertEquals("4711", Settings.getString((short) 160));
    }

    @Test
    public void job5OrderOfAServerItemSendsItsSettlement() throws Exception {
        // the start's list request brings the ufolder's item, whose option has rank 1 (SMS)
        for (int i = 0; i < 50 && !CacheRegistry.getStringCache().get("downloads").hasChildren(); i++) {
            Thread.sleep(100);
        }
        AppDriver.open("downloads");
        AppDriver.open("chess");
        AppDriver.open("id_dl_mo_chess");
        // the order's details name the item
        assertEquals("chess", ((StringItem) ((Form) AppDriver.waitFor(Form.class)).get(0)).getText());
        AppDriver.press(StandardCommands.OK);
        assertTrue(app.received("settlement,chess,chess_dl,1,"));
        AppDriver.waitForAlert(Strings.get(997));
    }

    @Test
    public void job6MistakesAreRefusedWithTheirMessage() throws Exception {
        // a second purchase while one is pending
        AppDriver.open("games");
        AppDriver.openService("puzzle");
        AppDriver.open("subscribe_puzzle");
        AppDriver.home();
        AppDriver.open("games");
        AppDriver.openService("puzzle");
        AppDriver.open("subscribe_puzzle");
        assertEquals(Strings.get(981), AppDriver.alertText());
        PurchaseItem.getInstance("puzzle").cancel();
        // an empty user id on the configuration push
        if (!SubscriptionStore.getInstance().isSubscribed("news")) {
            subscribe("news");
        }
        pushConfiguration("news");
        AppDriver.type("");
        AppDriver.press(CommandHandler.CMD_SELECT);
        assertEquals(Strings.get(850), AppDriver.alertText());
    }
}
