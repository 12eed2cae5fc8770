import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.Suite;

import com.ericsson.ejunit.EJUnit4Builder;

/**
 * Runs the test classes named on the command line, each in a server JVM, prints the result and
 * exits non-zero when a test failed.
 */
public class RunClasses {

    public static void main(final String[] aArgs) throws Exception {
        final Class<?>[] classes = new Class<?>[aArgs.length];
        for (int i = 0; i < aArgs.length; i++) {
            // An unknown class name throws ClassNotFoundException here, so one wrong name ends the
            // program before any test runs.
            classes[i] = Class.forName(aArgs[i]);
        }
        final Result result = new JUnitCore().run(new Suite(new EJUnit4Builder(), classes));
        for (final Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader() + ": " + failure.getMessage());
        }
        System.out.println("Tests run: " + result.getRunCount() + ", failures: " + result.getFailureCount()
            + ", ignored: " + result.getIgnoreCount() + ", assumption failures: " + result.getAssumptionFailureCount());
        // wasSuccessful only looks at failures, so ignored tests and assumption failures still
        // give exit code 0.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
