import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Billing;
import stub.StubServer;

/**
 * Issue 5 job 4: an answer other than 200 and a server that is down are retried as SendTask says
 * and end in a warning; a reply that cannot be parsed is rejected and the app goes on.
 */
public class ServerFailureJobTest {

    private StubServer stub;
    private String wrongPath;

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        stub = new StubServer(new Billing());
        stub.start(0);
        wrongPath = "http://127.0.0.1:" + stub.getPort() + "/missing";
        AppStart.start(wrongPath);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** True when a warning whose text starts with the prefix is on the display. */
    static boolean warningShown(String prefix) {
        Displayable d = DisplayManager.getInstance().getCurrent();
        return d instanceof Alert && ((Alert) d).getType() == AlertType.WARNING
                && ((Alert) d).getString() != null && ((Alert) d).getString().startsWith(prefix);
    }

    @Test
    public void failedRequestsAreRetriedAndShownAndBadRepliesRejected() throws Exception {
        // 404: three attempts, then TagSyncAction shows the failure
        AppController.getInstance().getVisibleState().prepareAndShow();
        assertTrue(AppStart.await(() -> warningShown("HTTP error: 404")));
        assertEquals(3, stub.getReceived().size());

        // the server down (after an operator change the list goes again): retried, then shown
        stub.stop();
        Settings.put((short) 151, "another operator");
        long started = System.currentTimeMillis();
        AppController.getInstance().getVisibleState().prepareAndShow();
        assertTrue(AppStart.await(() -> warningShown("GPRS error")));
        // two pauses between the three attempts
        assertTrue(System.currentTimeMillis() - started >= 2000);

        // a reply that does not parse shows a warning; the next reply is handled as usual
        ResponseHandler.getInstance().onResponse(wrongPath, "not,a reply");
        assertTrue(warningShown("Invalid event"));
        ResponseHandler.getInstance().onResponse(wrongPath, "5,news,late,1,T,Late,text,0,0,0");
        assertTrue(AppStart.await(() -> CacheRegistry.getServiceCache().getRecord("news", "late") != null));
    }
}
