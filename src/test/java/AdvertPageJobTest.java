import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Issue 8 job 2: moving into a service that has an advert page shows the page as its frequency
 * allows (once per run here), and the menu goes on into the service when the page is left.
 */
public class AdvertPageJobTest extends StartedWithAdverts {

    @Test
    public void advertPageShowsOncePerRunThenTheMenuGoesOn() throws Exception {
        Channel channel = AppController.getInstance().getRootChannel();
        MainCanvas menu = AppController.getInstance().getVisibleState().getDisplayHost();
        AppStart.enter("news");
        Displayable page = DisplayManager.getInstance().getCurrent();
        assertTrue(page instanceof MessageScreen);
        assertEquals("news now", page.getTitle());
        // the move into the service waits for the page
        assertEquals("root", channel.getCurrentNode().getName());
        AppStart.command(StandardCommands.BACK);
        assertSame(menu, DisplayManager.getInstance().getCurrent());
        assertEquals("news", channel.getCurrentNode().getName());

        // back up and in again: frequency 3 showed it once in this run, so the menu moves at once
        channel.goToParent();
        assertEquals("root", channel.getCurrentNode().getName());
        AppStart.enter("news");
        assertSame(menu, DisplayManager.getInstance().getCurrent());
        assertEquals("news", channel.getCurrentNode().getName());
    }
}
