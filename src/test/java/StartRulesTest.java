/*
 * Checks the building blocks the start relies on, each on a fresh emulator with the caches emptied
 * through StartJobsTest.forgetCaches. RecordCache stores whole menu trees under a prefix and finds
 * nodes by name; ItemRegistry's catalogue feeds the string cache's nodes and the model cache's
 * labels, actions and purchase types. The other tests cover option nodes made once per service,
 * TaskQueue running tasks one after another with listener callbacks, AccountStore putting the
 * account back after the settings store is deleted, Scheduler refusing a zero period, and
 * Localizer and TextUtil on odd input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the start rests on: the menu trees of the string cache, the catalogue as the start
 * loads it, the option nodes, the task queue and the account kept over a new version's wipe.
 */
public class StartRulesTest {

    @Before
    public void setUp() {
        TestEmulator.start();
        StartJobsTest.forgetCaches();
    }

    @Test
    public void menuTreesAreStoredWholeAndReadBackByNodeName() {
        // With true, the cache makes a root folder of type 1 with no children; update and save
        // write the whole tree under the prefix.
        RecordCache cache = new RecordCache(true, "t_");
        MailNode root = cache.get("root");
        assertEquals(1, root.getType());
        assertNull(root.getChildren());
        MailNode folder = new MailNode("folder");
        folder.setType((short) 1);
        folder.addChild(new MailNode("leaf"));
        root.addChild(folder);
        cache.update(root);
        // Lookups by name reach nested nodes and return the same instances that were added.
        assertSame(folder, cache.get("leaf").getParent());
        cache.save();

        // A new cache with the same prefix rebuilds the tree from the store, parents and root
        // included.
        RecordCache again = new RecordCache(true, "t_");
        assertEquals("folder", again.get("leaf").getParent().getName());
        assertEquals("root", again.get("leaf").getRoot().getName());
        // Removing a folder removes its subtree; the root is left with an empty list, not null.
        again.remove("folder");
        assertNull(again.get("leaf"));
        assertTrue(again.get("root").getChildren().isEmpty());

        // With false, a prefix that was never saved gives no root at all.
        assertNull(new RecordCache(false, "u_").get("root"));
        // reset deletes the stored tree, so a new cache with the prefix starts empty.
        again.reset();
        assertFalse(Storage.getInstance().listStores().contains("t_root"));
        assertNull(new RecordCache(true, "t_").get("leaf"));
    }

    @Test
    public void catalogueGivesTheMenuItsServicesFoldersAndPurchaseOptions() throws Exception {
        // The root's children are the catalogue's services and folders plus id3_7, the first
        // start's list request.
        ItemRegistry.initFolders();
        RecordCache strings = CacheRegistry.getStringCache();
        FileCache models = CacheRegistry.getModelCache();
        assertEquals("[news, weather, games, more, downloads, id3_7]", strings.get("root").getChildren().toString());
        assertEquals("Services", ((BaseItem) models.fetch("root")).getLabel());
        assertEquals("Inbox", ((BaseItem) models.fetch("inbox")).getLabel());

        ContentItem news = (ContentItem) models.fetch("news");
        assertEquals("News", news.getLabel());
        assertEquals(2, news.getChildCount());
        // The news options differ in purchase type: 1 for news_sub, 2 for news_once.
        assertEquals(1, ItemRegistry.getService("news_sub").getPurchaseType());
        assertEquals(2, ItemRegistry.getService("news_once").getPurchaseType());
        assertEquals("news", news.getDisplayName());

        // folders load their file when first opened
        assertEquals("games.sf", models.getFileName("games"));
        MailNode games = strings.get("games");
        // A folder's children stay null until loadServiceResource reads the file the model cache
        // names for it.
        assertNull(games.getChildren());
        games.loadServiceResource();
        assertEquals("[puzzle]", games.getChildren().toString());
        MailNode more = strings.get("more");
        more.loadServiceResource();
        assertEquals("[more_help, more_about, more_notice, more_friend, more_alerts, more_info]",
                more.getChildren().toString());
        assertEquals(2, strings.get("more_help").getType());
        assertEquals(7, ((ContentItem) models.fetch("more_help")).getAction());

        // a stored item keeps only its place in the file and is read there again
        models.flushAll();
        models.reset();
        ContentItem reread = (ContentItem) models.fetch("puzzle");
        assertEquals("Puzzle", reread.getLabel());
        assertEquals(2, reread.getChildCount());
    }

    @Test
    public void optionNodesAreMadeOnceUnderTheirService() {
        ItemRegistry.initFolders();
        MailNode news = CacheRegistry.getStringCache().get("news");
        // The node's name is the option name, an underscore and the service's name: subscribe and
        // news give subscribe_news.
        MailNode option = ResourceLoader.getOrCreateItem(news, "subscribe", -1, "Order", (short) 2, "subscribe", true);
        assertEquals("subscribe_news", option.getName());
        assertEquals(2, option.getType());
        assertSame(news, option.getParent());
        ContentItem item = (ContentItem) CacheRegistry.getModelCache().fetch("subscribe_news");
        assertEquals("Order", item.getLabel());
        assertEquals(2, item.getAction());
        // A second call returns the existing node, so news still has one child.
        assertSame(option, ResourceLoader.getOrCreateItem(news, "subscribe", -1, "Order", (short) 2, "subscribe", true));
        assertEquals(1, news.getChildren().size());
    }

    @Test
    public void taskQueueRunsOneTaskAtATimeAndReportsTheOutcome() throws Exception {
        // The listener records every callback in order, so the queue's sequence can be compared as
        // one string.
        final Vector events = new Vector();
        final Object gate = new Object();
        ResultListener listener = new ResultListener() {
            public void onStarted(Task task) {
                events.addElement("start " + task);
            }

            public void onListLoaded(Task task, Vector result) {
                events.addElement("done " + task);
            }

            public void onFailure(Task task, Exception ex) {
                events.addElement("failed " + task);
            }
        };
        Task slow = new Task() {
            public void execute() {
                synchronized (gate) {
                    try {
                        // slow blocks on the gate for up to two seconds, which keeps failing
                        // queued behind it.
                        gate.wait(2000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            public String toString() {
                return "slow";
            }
        };
        Task failing = new Task() {
            public void execute() {
                // The TaskException reaches onFailure instead of stopping the queue.
                throw new TaskException(0);
            }

            public String toString() {
                return "failing";
            }
        };
        slow.setListener(listener);
        failing.setListener(listener);
        TaskQueue.getInstance().enqueue(slow);
        TaskQueue.getInstance().enqueue(failing);
        Thread.sleep(100);
        // After 100 ms only slow has started, so the queue has not begun failing alongside it.
        assertEquals("[start slow]", events.toString());
        synchronized (gate) {
            gate.notifyAll();
        }
        // Up to two seconds for all four callbacks once the gate is opened.
        for (int i = 0; i < 100 && events.size() < 4; i++) {
            Thread.sleep(20);
        }
        assertEquals("[start slow, done slow, start failing, failed failing]", events.toString());
    }

    @Test
    public void accountSurvivesTheWipeOfSettings() {
        // With no account stored, restore gives false; after ids 160 and 161 are set it gives
        // true.
        assertFalse(AccountStore.getInstance().restore());
        Settings.put((short) 160, "user");
        Settings.put((short) 161, "token");
        assertTrue(AccountStore.getInstance().restore());

        // Once the settings store is deleted and reloaded, 160 is empty until restore copies the
        // account back, and the settings store exists again afterwards.
        Storage.getInstance().deleteStore("Settings");
        Settings.start(TestEmulator.midlet());
        Settings.initCache();
        assertNull(Settings.getString((short) 160));
        assertTrue(AccountStore.getInstance().restore());
        assertEquals("user", Settings.getString((short) 160));
        assertEquals("token", Settings.getString((short) 161));
        assertNotNull(Storage.getInstance().loadObject("Settings"));
    }

    @Test
    public void schedulerRefusesAPeriodOfZero() {
        try {
            Scheduler.getInstance().schedule(new Refreshable() {
                public void refresh() {
                }
            }, 0);
            // Reached only if no IllegalArgumentException is thrown, so a missing refusal fails
            // the test.
            fail("period 0");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The test resources' languages.txt ends in a line with neither colon nor newline. */
    @Test
    public void translationsAndDatesOfOddFormGiveTheirPlainResult() {
        // Yes gets its entry from languages.txt and No comes back as No; only a full date with a
        // time after T parses, while slashes or a bare date give null.
        assertEquals("Ja", Localizer.translate("Yes"));
        assertEquals("No", Localizer.translate("No"));
        assertNull(TextUtil.parseDate("2024/01/02 03:04:05"));
        assertNull(TextUtil.parseDate("2024-01-02"));
        assertNotNull(TextUtil.parseDate("2024-01-02T03:04:05"));
    }
}
