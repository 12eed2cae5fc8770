package com.ericsson.ejunit;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Prints the results of each test class to an output stream, and its
 * failures to an error stream, once the class has finished. The lines
 * of one class are printed together.
 */
final class PrintWriterRunListener extends RunListener {
    private static final String NEW_LINE = System.getProperty("line.separator");

    private final PrintStream out;
    private final PrintStream err;
    private Description testClass;
    private long startTime;
    private int finished;
    private int failures;
    private int ignored;
    private final StringBuilder failureText = new StringBuilder();

    /**
     * Instantiates a new instance of this class.
     * 
     * @param aOut Receives the summary of each test class.
     * @param aErr Receives the failures of each test class.
     */
    PrintWriterRunListener(final PrintStream aOut, final PrintStream aErr) {
        out = aOut;
        err = aErr;
    }

    /**
     * Called before the tests of a class are run.
     */
    @Override
    public void testRunStarted(final Description aDescription) {
        // Every field is reset per class, so one instance can report class after class, but never
        // two classes that run at the same time.
        testClass = aDescription;
        startTime = System.currentTimeMillis();
        finished = 0;
        failures = 0;
        ignored = 0;
        failureText.setLength(0);
    }

    /**
     * Called when the tests of a class have finished; prints its results.
     */
    @Override
    public void testRunFinished(final Result aResult) {
        // For example 1234 ms prints as "1.234". DecimalFormat uses the default locale, so the
        // separator may be a comma.
        final String time = new DecimalFormat("#0.000").format((System.currentTimeMillis() - startTime) / 1000.0);
        // PrintStream locks on itself while printing, so holding its lock keeps other printers
        // from interleaving with the text of this class.
        synchronized (err) {
            err.print(failureText);
            err.flush();
        }
        synchronized (out) {
            out.println(testClass + ": Tests run: " + finished + ", Failures: " + failures
                + ", Ignored: " + ignored + ", Time: " + time + " sec");
            out.flush();
        }
    }

    @Override
    public void testFinished(final Description aDescription) {
        // JUnit signals ignored tests only through testIgnored, so they are counted there and
        // never here.
        finished++;
    }

    /**
     * Keeps the header and stack trace of the failure, to print when the class has finished.
     */
    @Override
    public void testFailure(final Failure aFailure) {
        // Assumption failures arrive through testAssumptionFailure, which is not overridden, so
        // they are not counted as failures.
        failures++;
        failureText.append(aFailure.getTestHeader()).append(NEW_LINE).append(aFailure.getTrace());
    }

    @Override
    public void testIgnored(final Description aDescription) {
        ignored++;
    }
}
