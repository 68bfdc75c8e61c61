import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Billing;
import stub.StubServer;

/**
 * Issue 8 job 3: the open-advert command next to the menu's ticker opens the advert's own record.
 */
public class OpenAdvertJobTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        stub = new StubServer(new Billing());
        stub.start(0);
        AppStart.startWithAdverts(stub);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void openAdvertCommandOpensTheAdvertsRecord() throws Exception {
        AppStart.enter("news");
        AppStart.command(StandardCommands.BACK);
        ConversationScreen menu = AppController.getInstance().getVisibleState();
        CommandCollector offered = new CommandCollector();
        menu.handleCommandsForScreen(offered, menu.getDisplayHost());
        assertTrue(offered.getCommands().contains(SubscriptionManager.SERVICE_F));

        AppStart.command(SubscriptionManager.SERVICE_F);
        assertEquals("news now", DisplayManager.getInstance().getCurrent().getTitle());
    }
}
