import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Issue 8 job 4: each advert a screen shows is counted ("3") in its LogStore entry, and the
 * counts are still there after a restart.
 */
public class AdvertCountJobTest extends StartedWithAdverts {

    static Object shown(String advert) {
        return LogStore.getInstance().getEntry(advert).getCounts().get("3");
    }

    @Test
    public void shownAdvertsAreCountedAndTheCountSurvivesARestart() throws Exception {
        AppStart.enter("news");
        AppStart.command(StandardCommands.BACK);
        MessageListScreen.getInstance().showMessages("news", false);
        assertEquals(new Short((short) 1), shown("news_page"));
        assertEquals(new Short((short) 1), shown("news_list"));

        // a restart reads the log from its store
        Field f = LogStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        assertEquals(new Short((short) 1), shown("news_page"));
        assertEquals(new Short((short) 1), shown("news_list"));
    }
}
