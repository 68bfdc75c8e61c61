import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Issue 8 job 3: the open-advert command next to the menu's or the message list's ticker opens the
 * advert's own record.
 */
public class OpenAdvertJobTest extends StartedWithAdverts {

    @Test
    public void openAdvertCommandOpensTheAdvertsRecord() throws Exception {
        AppStart.enter("news");
        AppStart.command(StandardCommands.BACK);
        ConversationScreen menu = AppController.getInstance().getVisibleState();
        CommandCollector offered = new CommandCollector();
        menu.handleCommandsForScreen(offered, menu.getDisplayHost());
        assertTrue(offered.getCommands().contains(SubscriptionManager.OPEN_ADVERT));

        AppStart.command(SubscriptionManager.OPEN_ADVERT);
        assertEquals("news now", DisplayManager.getInstance().getCurrent().getTitle());

        // the service's message list opens the record of the advert of its ticker
        AppStart.command(CommandHandler.CMD_BACK);
        AppStart.command(CommandHandler.CMD_BACK);
        AppDriver.openService("news");
        AppDriver.open("inbox_service_news");
        Displayable list = DisplayManager.getInstance().getCurrent();
        assertEquals("More news", ((MainCanvas) list).getScrollingTicker().getText());
        AppStart.command(SubscriptionManager.OPEN_ADVERT);
        assertEquals("news", DisplayManager.getInstance().getCurrent().getTitle());
        // without the record a dialog says so, and its command closes it
        DisplayManager.getInstance().remove(DisplayManager.getInstance().getCurrent());
        CacheRegistry.getServiceCache().remove("news_list", "news_list");
        AppStart.command(SubscriptionManager.OPEN_ADVERT);
        assertEquals(Strings.get(45), AppDriver.alertText());
        AppStart.command(StandardCommands.OK);
        assertSame(list, DisplayManager.getInstance().getCurrent());
    }
}
