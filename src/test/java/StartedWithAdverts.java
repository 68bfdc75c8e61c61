import org.junit.After;
import org.junit.Before;

import stub.Billing;
import stub.StubServer;

/**
 * Start of the job tests that need the adverts: the app runs against the stand-in, whose answer to
 * the start's list request brings them. The adverts' state is JVM-wide, so each such test class
 * holds one test.
 */
public abstract class StartedWithAdverts {

    protected StubServer stub;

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
}
