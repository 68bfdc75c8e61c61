import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Issue 8 job 1: after a reply with adverts for a service, the menu inside the service and the
 * service's message list show a scrolling ticker, and it moves.
 */
public class AdvertTickerJobTest extends StartedWithAdverts {

    @Test
    public void menuAndMessageListShowAMovingTicker() throws Exception {
        AppStart.enter("news");
        AppStart.command(StandardCommands.BACK); // leaves the advert page
        MainCanvas menu = AppController.getInstance().getVisibleState().getDisplayHost();
        assertEquals(menu, DisplayManager.getInstance().getCurrent());
        assertEquals("news now", menu.getScrollingTicker().getText());
        int before = AppStart.tickerOffset(menu);
        Thread.sleep(400);
        assertNotEquals(before, AppStart.tickerOffset(menu));

        MessageListScreen.getInstance().showMessages("news", false);
        MainCanvas list = (MainCanvas) DisplayManager.getInstance().getCurrent();
        assertEquals("More news", list.getScrollingTicker().getText());
        before = AppStart.tickerOffset(list);
        Thread.sleep(400);
        assertNotEquals(before, AppStart.tickerOffset(list));
    }
}
