/*
 * Runs inbox and message scenarios end to end on the started program: a StubServer with Billing
 * answers its requests, MainMidlet is started against it before each test, and items are fetched
 * by sending PageCommands the way pages do. setUp empties the shared caches, restarts the
 * emulator, gives ScreenNavigator a fresh history and wraps MicroEmulator in a proxy that records
 * platformRequest addresses. Tests then walk the top menu with DOWN keys and commands sent through
 * DisplayAccess, answer notices and confirmations as they come up, and check DisplayManager's top
 * screen, the service cache's records and what the server received. Steps poll with waitFor,
 * because screens change on the device's own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import stub.Billing;
import stub.StubServer;

/**
 * The inbox and message jobs of issue 6 on the started program: content comes from the
 * stand-in server through the program's own requests and reply handling, screens are the ones
 * DisplayManager shows, and commands and keys are pressed on them as the device sends them.
 */
public class InboxJobsTest {

    /**
     * One server for the whole class; its log of received requests is checked by prefix in
     * received.
     */
    private static StubServer server;
    /** The addresses the program asked the platform to open, as MicroEmulator got them. */
    private static final Vector platformRequests = new Vector();
    /**
     * Reassigned in every setUp to the display access of the MIDlet just started, so keys and
     * commands go to the current run.
     */
    private static DisplayAccess device;
    private DisplayManager dm;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new Billing());
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        // the caches outlive a test in this JVM: empty them, then the stores again
        CacheRegistry.getStringCache().reset();
        CacheRegistry.getServiceCache().reset();
        CacheRegistry.getModelCache().reset();
        TestEmulator.start();
        // AppStart.start runs the program's start against the server's address and returns the
        // MIDlet whose display access becomes device.
        MainMidlet app = AppStart.start(server);
        device = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy is installed only once per JVM: on later runs the emulator is already a proxy,
        // and wrapping it again would record each request twice.
        if (!Proxy.isProxyClass(emulator.getClass())) {
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                        if (method.getName().equals("platformRequest")) {
                            platformRequests.add((String) args[0]);
                        }
                        // Every call is forwarded to the real emulator, so platformRequest keeps
                        // its own answer; only the address is copied.
                        return method.invoke(emulator, args);
                    }));
        }
        // Cleared after installation, so each test sees only its own requests.
        platformRequests.clear();
        dm = DisplayManager.getInstance();
        set(ScreenNavigator.getInstance(), "history", new Stack());
        // a menu holding "id3_7" sends the list request at the start: its first items arrive and
        // its notice, over the menu, is answered (YES) before the tests begin
        if (CacheRegistry.getStringCache().get("id3_7") != null) {
            waitFor(() -> CacheRegistry.getServiceCache().getSubCache("news") != null, "first items");
            answer(Strings.get(1299));
        }
        Displayable menu = AppController.getInstance().getVisibleState().getDisplayHost();
        // Tests begin only when both DisplayManager and the device show the top menu canvas, so
        // the first key reaches the menu.
        waitFor(() -> dm.getCurrent() == menu && device.getCurrent() == menu, "menu");
    }

    // ---- jobs ----

    @Test
    public void inboxListsReceivedMessagesNewestFirstUnreadMarked() throws Exception {
        receive("weather", "weather 1");
        receive("weather", "weather 2");
        RecordListView list = openInbox("weather");
        SavedRecord[] records = list.getRecords();
        assertEquals(2, records.length);
        // The item received later must come first in the list.
        assertEquals("weather 2", records[0].getName());
        assertEquals("weather 1", records[1].getName());
        // Both records are still enabled, the unread mark this test checks.
        assertTrue(records[0].isEnabled() && records[1].isEnabled());
        assertTrue(CacheRegistry.getStringCache().get("weather").hasEntries());
        // The list screen must offer all four commands, looked up by their Strings labels.
        Vector labels = labels(dm.getCurrent());
        assertTrue(labels.contains(Strings.get(1304)) && labels.contains(Strings.get(1295))
                && labels.contains(Strings.get(1306)) && labels.contains(Strings.get(1290)));
    }

    @Test
    public void openingShowsFirstPagePageCommandsMoveAndBackReturnsToTheList() throws Exception {
        receive("news", "news guide");
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        Displayable page1 = waitForScreen(MessageScreen.class, listScreen);
        // The page is titled with the record's name; its Next page command is expected to open a
        // second page titled news guide 2.
        assertEquals("news guide", page1.getTitle());

        press(page1, "Next page");
        Displayable page2 = waitForScreen(MessageScreen.class, page1);
        assertEquals("news guide 2", page2.getTitle());
        // BACK goes one page at a time: page 2 back to page 1, then page 1 back to the list.
        press(page2, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == page1, "back to page 1");
        press(page1, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == listScreen, "back to the list");
    }

    @Test
    public void pageCommandsRequestSubmitSetVariableAndOpenAddress() throws Exception {
        receive("puzzle", "puzzle 1");
        receive("puzzle", "puzzle guide");
        openInbox("puzzle");
        // records newest first: the guide, then item 1
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        Displayable page1 = waitForScreen(MessageScreen.class, listScreen);

        // MicroEmulator answers false (nothing to exit for), so the page stays
        press(page1, "Website");
        // The proxy records the address even though the emulator declines it.
        waitFor(() -> platformRequests.contains("http://127.0.0.1/puzzle"), "platform request");
        assertSame(page1, dm.getCurrent());

        press(page1, "Next page");
        Displayable page2 = waitForScreen(MessageScreen.class, page1);
        press(page2, "Form");
        // The Form command opens an lcdui Form whose first item is a TextField and second a
        // ChoiceGroup; both are filled before the commands that read them.
        Form form = (Form) waitForScreen(Form.class, page2);
        ((TextField) form.get(0)).setString("Ann");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        press(form, "Remember");
        // Remember is expected to set the variable answer to yes on the puzzle guide record.
        waitFor(() -> "yes".equals(CacheRegistry.getServiceCache().getRecord("puzzle", "puzzle guide")
                .findEntry("answer").getStringValue()), "variable set");
        // the sum of the variables the command's attachments name: pages 3 and forms 1
        press(form, "Count");
        // With pages 3 and forms 1 the total must become 4.
        waitFor(() -> CacheRegistry.getServiceCache().getRecord("puzzle", "puzzle guide").findEntry("total").getIntValue() == 4, "total");
        press(form, "Send");
        waitFor(() -> CacheRegistry.getServiceCache().getRecord("puzzle", "puzzle form") != null, "form answer");
        // The request sent must start with the checked prefix, and its reply is stored as a new
        // record puzzle form in the same service.
        assertTrue(received("fields,puzzle,puzzle form,3,2,1,name,"));
        assertEquals("puzzle form", CacheRegistry.getServiceCache().getRecord("puzzle", "puzzle form").getFirstChildName());
        // The request's notice sits over the form until it is closed.
        closeNotice(form);

        // Three BACKs unwind the form, page 2 and page 1 back to the list.
        press(form, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == page2, "form closed");
        press(page2, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == page1, "page 1");
        press(page1, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == listScreen, "back to the list");

        // item 1's page asks the server for the next item; the reply arrives as a new message
        down(listScreen);
        press(listScreen, Strings.get(1304));
        Displayable item1 = waitForScreen(MessageScreen.class, listScreen);
        assertEquals("puzzle 1", item1.getTitle());
        press(item1, "Next");
        waitFor(() -> CacheRegistry.getServiceCache().getRecord("puzzle", "puzzle 2") != null, "next item");
        // The reply is stored as puzzle 2; closing its notice leaves item 1's page on top.
        closeNotice(item1);
    }

    @Test
    public void deleteOneAndAllAfterConfirmationCancelKeepsAndBackLeavesTheInbox() throws Exception {
        receive("news", "news 1");
        receive("news", "news 2");
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1295));
        // A cancelled confirmation must leave both records and the list on top.
        answer(Strings.get(1300));
        waitFor(() -> dm.getCurrent() == listScreen, "list after cancel");
        assertEquals(2, CacheRegistry.getServiceCache().getSubCache("news").getEntries().size());

        press(listScreen, Strings.get(1295));
        answer(Strings.get(1299));
        // A confirmed delete removes only the selected record, the newest, news 2, so news 1 is
        // the single record left.
        waitFor(() -> CacheRegistry.getServiceCache().getRecord("news", "news 2") == null, "news 2 removed");
        waitFor(() -> dm.getCurrent() == listScreen, "list after delete");
        RecordListView list = openedList();
        assertEquals(1, list.getRecords().length);
        assertEquals("news 1", list.getRecords()[0].getName());

        press(listScreen, Strings.get(1306));
        answer(Strings.get(1299));
        // Deleting all drops the service's whole sub-cache, so getSubCache returns null.
        waitFor(() -> CacheRegistry.getServiceCache().getSubCache("news") == null, "box emptied");
        // The wait passes over alerts and over a confirmation still on top, so it takes the screen
        // that follows the closed list.
        waitFor(() -> dm.getCurrent() != listScreen && !(dm.getCurrent() instanceof javax.microedition.lcdui.Alert)
                && !labels(dm.getCurrent()).contains(Strings.get(1299)), "list closed");
        // the inbox shown then: BACK goes to the service menu the user came from
        Displayable inbox = dm.getCurrent();
        press(inbox, Strings.get(1290));
        // The top must both differ from the inbox and be the menu canvas, whose current node is
        // then news.
        waitFor(() -> dm.getCurrent() != inbox && dm.getCurrent() == AppController.getInstance().getVisibleState()
                .getDisplayHost(), "service menu");
        assertEquals("news", AppController.getInstance().getVisibleState().getCurrentItem().getName());
    }

    @Test
    public void emptyInboxShowsTheEmptyTextAndRefreshBringsWhatTheServerHasForTheBox() throws Exception {
        open("more");
        // Nothing was received for more_alerts, so its list starts empty.
        open("more_alerts");
        RecordListView list = openedList();
        assertEquals(0, list.getTotalItems());
        // The empty text sits in the label of the list's button bar, read through fields declared
        // on PanelWithButtons and TextLabel.
        Object bar = get(list, PanelWithButtons.class, "buttonBar");
        assertEquals(Strings.get(215), get(bar, TextLabel.class, "text"));
        Vector labels = labels(dm.getCurrent());
        // An empty list offers only two commands.
        assertEquals(2, labels.size());
        assertTrue(labels.contains(Strings.get(1290)) && labels.contains(Strings.get(1305)));
        // REFRESH asks the server for the box; what the reply brings joins the list
        press(dm.getCurrent(), Strings.get(1305));
        // The refresh must be confirmed before the request goes out; the reply's single item then
        // becomes the list's first record.
        answer(Strings.get(1299));
        waitFor(() -> server.getReceived().contains("list,alerts"), "list request");
        waitFor(() -> openedList().getTotalItems() == 1, "the reply's item listed");
        assertEquals("alerts 1", openedList().getRecords()[0].getName());
    }

    @Test
    public void theHelpMessageOfANewSubscriptionOpensAsAPage() throws Exception {
        // what a completed subscription does (PurchaseItem): publish the item's help message
        assertTrue(((ContentItem) CacheRegistry.getModelCache().fetch("news")).publish());
        // The test expects this event to leave example2 in the news inbox before the inbox is
        // opened.
        EventBus.getInstance().fireEvent("news", "example2", (short) 1);
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        MessageScreen page = (MessageScreen) waitForScreen(MessageScreen.class, listScreen);
        // The page is titled with the record's first child name and holds exactly one child.
        assertEquals(CacheRegistry.getServiceCache().getRecord("news", "example2").getFirstChildName(), page.getTitle());
        assertEquals(1, page.getContainer().children.size());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void navigatorJumpsBackIntoItsHistoryAndClearEmptiesIt() throws Exception {
        receive("news", "news guide");
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        Displayable page1 = waitForScreen(MessageScreen.class, listScreen);
        press(page1, "Next page");
        Displayable page2 = waitForScreen(MessageScreen.class, page1);
        // a jump to a page in the history goes back to it, closing the pages above it
        press(page2, "First page");
        waitFor(() -> dm.getCurrent() == page1, "page 1 again");
        // page 2 must be gone from DisplayManager's stack, compared through toString.
        assertFalse(((Vector) get(dm, "stack")).toString().contains(page2.toString()));
        press(page1, "Next page");
        waitForScreen(MessageScreen.class, page1);
        // action 9 clears the history and closes every page
        PageCommand clear = new PageCommand("Clear", "clear", Command.SCREEN, 1, 9, "news", "news guide", null);
        clear.send();
        waitFor(() -> dm.getCurrent() == listScreen, "pages closed");
        // The history is empty afterwards, and opening the record again starts from its first
        // page.
        assertTrue(((Stack) get(ScreenNavigator.getInstance(), "history")).isEmpty());
        press(listScreen, Strings.get(1304));
        assertEquals("news guide", waitForScreen(MessageScreen.class, listScreen).getTitle());
    }

    @Test
    public void pageCommandsAreFoundByTheKeyTheyAreStoredUnderAndHelpIsAppWide() throws Exception {
        // Handed straight to ResponseHandler, so the record keys is stored in news without a
        // request; its first page is expected to offer Open and lead to keys 2.
        reply("5,news,keys,2,T,keys,one,0,2,Open,Select_Command,1,keys,2,,,,,0,Other,other,1,keys,1,,,,,0,"
                + "T,keys 2,two,0,0,0");
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        Displayable page1 = waitForScreen(MessageScreen.class, listScreen);
        // the select command, chosen from the menu
        press(page1, "Open");
        Displayable page2 = waitForScreen(MessageScreen.class, page1);
        // a page without commands offers help, an app-wide command
        press(page2, Strings.get(1301));
        Displayable help = waitFor(page2);
        // Help opens a new screen above page 2, titled with Strings.get(41).
        assertEquals(Strings.get(41), help.getTitle());
        press(help, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == page2, "help closed");
        press(page2, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == page1, "page 1");
        // the same command, as the select key runs it
        ScreenNavigator.getInstance().selectCommand();
        // selectCommand, called directly, must run the same Open command and show keys 2.
        assertEquals("keys 2", waitForScreen(MessageScreen.class, page1).getTitle());
    }

    @Test
    public void dispatcherRunsSearchConditionalJumpAndYesNoCall() throws Exception {
        receive("puzzle", "puzzle guide");
        // The reply adds a quiz form; its Go command must lead to quiz yes or quiz no according to
        // the choice made, and Find sends a search.
        reply("5,puzzle,quiz,3,F,quiz,,1,liked,6,yes;no,2,Go,go,1,quiz,,liked,0,2,3,0,Find,find,2,puzzle,,,,,,0,"
                + "T,quiz yes,yes page,0,0,T,quiz no,no page,0,0,0");
        openInbox("puzzle");
        Displayable listScreen = dm.getCurrent();
        // newest first: the quiz
        press(listScreen, Strings.get(1304));
        Form quiz = (Form) waitForScreen(Form.class, listScreen);
        ((ChoiceGroup) quiz.get(0)).setSelectedIndex(1, true);
        press(quiz, "Go");
        Displayable no = waitForScreen(MessageScreen.class, quiz);
        // Choice index 1 leads to quiz no; index 0, below, leads to quiz yes.
        assertEquals("quiz no", no.getTitle());
        press(no, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == quiz, "back on the form");
        ((ChoiceGroup) quiz.get(0)).setSelectedIndex(0, true);
        press(quiz, "Go");
        assertEquals("quiz yes", waitForScreen(MessageScreen.class, quiz).getTitle());
        press(dm.getCurrent(), Strings.get(1290));
        waitFor(() -> dm.getCurrent() == quiz, "back on the form");

        // search: the request names the search text; the results arrive as a message
        press(quiz, "Find");
        // The search reply is stored as the record search puzzle, and the request sent must start
        // with the checked prefix.
        waitFor(() -> CacheRegistry.getServiceCache().getRecord("puzzle", "search puzzle") != null, "search result");
        assertTrue(received("fields,puzzle,puzzle,2"));
        closeNotice(quiz);
        press(quiz, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == listScreen, "list");

        // YES/NO: NO only closes the question, YES hands the number to the platform
        down(listScreen);
        press(listScreen, Strings.get(1304));
        Displayable guide = waitForScreen(MessageScreen.class, listScreen);
        assertEquals("puzzle guide", guide.getTitle());
        press(guide, "Call us");
        Displayable question = waitFor(guide);
        press(question, Strings.get(1300));
        waitFor(() -> dm.getCurrent() == guide, "question closed");
        // After the first, cancelled answer nothing reached the platform.
        assertTrue(platformRequests.isEmpty());
        press(guide, "Call us");
        // waitFor(guide) returns the question that replaced the guide; accepting it sends the tel
        // address, and the question then closes.
        press(waitFor(guide), Strings.get(1299));
        waitFor(() -> platformRequests.contains("tel:5550100"), "call");
        waitFor(() -> dm.getCurrent() == guide, "question closed");
    }

    @Test
    public void unreadCountFallsAsMessagesAreOpenedAndTheMarkClearsWithTheLast() throws Exception {
        receive("news", "news 1");
        receive("news", "news 2");
        ItemIndex box = CacheRegistry.getServiceCache().getSubCache("news");
        MailNode service = CacheRegistry.getStringCache().get("news");
        // Two unread records give an enabled count of 2.
        assertEquals(2, box.enabledCount());
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        Displayable page = waitForScreen(MessageScreen.class, listScreen);
        // Opening one message lowers the count to 1 while the service node still has entries.
        assertEquals(1, CacheRegistry.getServiceCache().getSubCache("news").enabledCount());
        assertTrue(service.hasEntries());
        press(page, Strings.get(1290));
        waitFor(() -> dm.getCurrent() == listScreen, "list");
        down(listScreen);
        press(listScreen, Strings.get(1304));
        waitForScreen(MessageScreen.class, listScreen);
        // Opening the second, one row down, drops the count to 0 and clears the service node's
        // entries.
        assertEquals(0, CacheRegistry.getServiceCache().getSubCache("news").enabledCount());
        assertFalse(service.hasEntries());
    }

    @Test
    public void aStoredMessageKeepsItsPagesFieldsCommandsAndVariables() throws Exception {
        receive("news", "news guide");
        // After flushAll and reset the record is fetched again, and the checks below expect its
        // pages, commands, fields and variables intact.
        CacheRegistry.getServiceCache().flushAll();
        CacheRegistry.getServiceCache().reset();
        SavedRecord guide = CacheRegistry.getServiceCache().getRecord("news", "news guide");
        assertEquals("news guide", guide.getFirstChildName());
        // Child 1 holds three commands; page2 has action 1 and description 2.
        assertEquals(3, guide.getChild(1).getCommands().size());
        assertEquals(1, guide.getChild(1).getCommand("page2").getAction());
        assertEquals("2", guide.getChild(1).getCommand("page2").getDescription());
        // Child 3 is a ValueNode form with the field liked; its remember command's payload carries
        // yes and no, and answer still reads none.
        ValueNode form = (ValueNode) guide.getChild(3);
        assertEquals("liked", form.findItem("liked").getName());
        CommandCondition condition = form.getCommand("remember").getPayload();
        assertEquals("yes", condition.getMeta());
        assertEquals("no", condition.getExtra());
        assertEquals("none", guide.findEntry("answer").getStringValue());

        // The reloaded record still opens and pages forward.
        openInbox("news");
        Displayable listScreen = dm.getCurrent();
        press(listScreen, Strings.get(1304));
        Displayable page1 = waitForScreen(MessageScreen.class, listScreen);
        press(page1, "Next page");
        assertEquals("news guide 2", waitForScreen(MessageScreen.class, page1).getTitle());
    }

    // ---- helpers ----

    /** Hands a reply to the program's reply handling, as the transport does with a server's. */
    private void reply(String body) throws Exception {
        // The body reaches ResponseHandler directly, with the server's URL given as its source.
        ResponseHandler.getInstance().onResponse(server.getUrl(), body);
    }

    /** Answers the YES/NO confirmation that comes up. */
    private void answer(String label) throws Exception {
        // Waits for the screen offering the label, then presses that same label on it.
        press(waitForLabel(label, "question"), label);
    }

    /** The screen on top once it offers the label (a timed alert may come over it later). */
    private Displayable waitForLabel(String label, String what) throws Exception {
        Displayable[] shown = new Displayable[1];
        // The array keeps the screen that met the condition, so the one returned is the one
        // checked, not a later top.
        waitFor(() -> labels(shown[0] = dm.getCurrent()).contains(label), what);
        return shown[0];
    }

    /** The device's DOWN key on a screen, once the device shows it. */
    private void down(Displayable screen) throws Exception {
        // Waits for the device to show the screen, then checks that the list's selection moved
        // exactly one row.
        waitFor(() -> device.getCurrent() == screen, "shown");
        int row = openedList().getSelectedIndex();
        device.keyPressed(((Canvas) screen).getKeyCode(Canvas.DOWN));
        waitFor(() -> openedList().getSelectedIndex() == row + 1, "next row");
    }

    private Displayable waitFor(Displayable old) throws Exception {
        // Returns whatever replaced old on top, whatever its type.
        waitFor(() -> dm.getCurrent() != old, "next screen");
        return dm.getCurrent();
    }

    private RecordListView openedList() throws Exception {
        // The list is read from MessageListScreen's field messageList through reflection.
        return (RecordListView) get(MessageListScreen.getInstance(), "messageList");
    }

    /** Asks the stand-in for an item as a page's item request (action 4) does. */
    private void receive(String service, String item) throws Exception {
        Displayable before = dm.getCurrent();
        // Action 4 with the service and item names; the method waits until the record is cached,
        // closes the notice over the screen that was on top before, then sleeps 5 ms.
        new PageCommand("Get", "get", Command.SCREEN, 1, 4, service, item, null).send();
        waitFor(() -> CacheRegistry.getServiceCache().getRecord(service, item) != null, "item " + item);
        closeNotice(before);
        Thread.sleep(5);
    }

    /** A request's notice stays until the user closes it (OK); under it is the screen given. */
    private void closeNotice(Displayable under) throws Exception {
        // Waits for the notice's close label, presses it, then waits until the given screen is
        // back on top.
        press(waitForLabel(Strings.get(1289), "notice"), Strings.get(1289));
        waitFor(() -> dm.getCurrent() == under, "notice closed");
    }

    /** Opens the service's folder from the top menu, then its inbox option. */
    private RecordListView openInbox(String service) throws Exception {
        // puzzle sits under the games folder, so that folder is opened first.
        if (service.equals("puzzle")) {
            open("games");
        }
        open(service);
        // Inbox nodes are named inbox_service_ followed by the service name.
        open("inbox_service_" + service);
        return openedList();
    }

    /**
     * Moves the menu's selection to the node with DOWN, presses GET and answers what comes up
     * before the next menu level or list: an unsubscribed service's dialog (open it) and the
     * service's advert page (BACK).
     */
    private void open(String node) throws Exception {
        ConversationScreen menu = AppController.getInstance().getVisibleState();
        Displayable canvas = menu.getDisplayHost();
        waitFor(() -> dm.getCurrent() == canvas && device.getCurrent() == canvas, "menu");
        // At most 10 DOWN presses, each waiting until the selection changes so keys are not sent
        // ahead of the menu; if the node is not found, GET goes to whatever row is selected.
        for (int i = 0; i < 10 && !node.equals(menu.getSelectedItem().getName()); i++) {
            MailNode row = menu.getSelectedItem();
            device.keyPressed(((Canvas) canvas).getKeyCode(Canvas.DOWN));

            waitFor(() -> menu.getSelectedItem() != row, "next row");
        }
        // The level is noted so the wait below also ends when the menu enters a new level on the
        // same canvas.
        MailNode level = menu.getCurrentItem();
        press(canvas, Strings.get(1304));
        // Up to three screens are answered: a FormScreen with label 110, a screen whose top
        // handler's class name starts with ScreenPresenter with label 1290, and anything else ends
        // the method as the target.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> dm.getCurrent() != canvas || menu.getCurrentItem() != level, "answer to GET");
            Displayable d = dm.getCurrent();
            Object handler = topHandler();
            if (d instanceof FormScreen) {
                press(d, Strings.get(110));
                waitFor(() -> dm.getCurrent() != d, "service opened");
            } else if (handler.getClass().getName().startsWith("ScreenPresenter")) {
                press(d, Strings.get(1290));
                waitFor(() -> dm.getCurrent() != d, "advert closed");
            } else {
                return;
            }
        }
    }

    private Object topHandler() throws Exception {
        // The handler of the last entry on DisplayManager's stack, read through the fields stack
        // and handler.
        Vector stack = (Vector) get(dm, "stack");
        return get(stack.lastElement(), "handler");
    }

    private boolean received(String prefix) {
        // True when any request the server got starts with the prefix.
        for (String r : server.getReceived()) {
            if (r.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Presses the command once the screen offers it (DisplayManager puts commands on anew at each show). */
    private void press(Displayable d, String label) throws Exception {
        // Waits up to about 5 s for the label, then sends the first command carrying it through
        // DisplayAccess; the AssertionError covers the command vanishing between the wait and the
        // search.
        waitFor(() -> labels(d).contains(label), label + " on " + d);
        Vector commands = commandsOf(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                device.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + labels(d));
    }

    private Displayable waitForScreen(Class type, Displayable old) throws Exception {
        // Needs both a new top and the given type.
        waitFor(() -> dm.getCurrent() != old && type.isInstance(dm.getCurrent()), type.getName());
        return dm.getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition, String what) throws Exception {
        // Polls every 25 ms up to 200 times, about 5 s, then fails with the name of what was
        // awaited.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.holds());
    }

    private static Vector commandsOf(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    private static Vector labels(Displayable d) throws Exception {
        // Labels in the order lcdui holds the commands.
        Vector commands = commandsOf(d);
        Vector labels = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    private static Object get(Object o, String name) throws Exception {
        return get(o, o.getClass(), name);
    }

    private static Object get(Object o, Class c, String name) throws Exception {
        // Reads the field declared on the class given, so a field declared on a superclass needs
        // that class named, as for the button bar.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // The field must be declared on the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
