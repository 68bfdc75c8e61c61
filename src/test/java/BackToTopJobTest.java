import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Going back up from a service leaves none of its advert behind: the top menu has no ticker,
 * offers Exit and its keys work; the next visit looks the service's menu advert up again.
 */
public class BackToTopJobTest extends StartedWithAdverts {

    @Test
    public void backToTheTopDropsTheServicesAdvert() throws Exception {
        AppStart.enter("news");
        AppStart.command(StandardCommands.BACK); // leaves the advert page
        ConversationScreen menu = AppController.getInstance().getVisibleState();
        assertEquals("news now", menu.getDisplayHost().getScrollingTicker().getText());

        AppStart.command(CommandHandler.CMD_BACK);
        assertEquals("root", menu.getCurrentItem().getName());
        assertNull(menu.getDisplayHost().getScrollingTicker());
        Thread.sleep(300); // the commands reach the screen through lcdui's event queue
        assertTrue(AppDriver.offers(menu.getDisplayHost(), CommandHandler.CMD_EXIT));
        assertFalse(AppDriver.offers(menu.getDisplayHost(), SubscriptionManager.OPEN_ADVERT));
        AppDriver.key(menu.getDisplayHost().getKeyCode(Canvas.UP));
        assertEquals("downloads", menu.getSelectedItem().getName());

        AppStart.enter("news");
        assertEquals("Try news", menu.getDisplayHost().getScrollingTicker().getText());
    }
}
