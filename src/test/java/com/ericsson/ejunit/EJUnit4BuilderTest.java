/*
 * Runs the sample test classes end to end through EJUnit4Builder inside a Suite, as JUnit would,
 * and checks counts, forwarded output, report files and the options. Options are set as
 * "com.ericsson.ejunit." system properties before a run; after each test clearProperties removes
 * all of them and disposes EJUnit4ClassRunner, so no test inherits another's settings. The run
 * helpers swap System.out and System.err for in-memory buffers during the run, which lets the
 * tests search what servers forwarded, and report files go to a temporary folder.
 */
package com.ericsson.ejunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.internal.builders.AllDefaultPossibilitiesBuilder;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;
import org.junit.runners.Suite;

import com.ericsson.ejunit.samples.BeforeClassSample;
import com.ericsson.ejunit.samples.MixedSample;
import com.ericsson.ejunit.samples.ServerIdSample;
import com.ericsson.ejunit.samples.ServerSample;
import com.ericsson.ejunit.samples.SlowSample;

/**
 * Runs the sample test classes through <code>EJUnit4Builder</code>, as JUnit does.
 */
public class EJUnit4BuilderTest {

    /**
     * Holds the XML and profiling reports; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** What the run printed on System.out and System.err. */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Each test gets fresh buffers, as JUnit creates a new instance of this class per test.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @After
    public void clearProperties() {
        for (final String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("com.ericsson.ejunit.")) {
                System.clearProperty(name);
            }
        }
        EJUnit4ClassRunner.dispose();
    }

    /**
     * Builds the Suite the same way RunClasses does, with EJUnit4Builder deciding the runner of
     * each class.
     */
    private Result run(final Class<?>... aClasses) throws Exception {
        return run(Request.runner(new Suite(new EJUnit4Builder(), aClasses)));
    }

    private Result run(final Request aRequest) throws Exception {
        final PrintStream systemOut = System.out;
        final PrintStream systemErr = System.err;
        // Auto-flushing UTF-8 streams keep every forwarded line and non-ASCII method names; the
        // originals are restored in finally so that JUnit and later tests do not write into these
        // buffers.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            return new JUnitCore().run(aRequest);
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
        }
    }

    private String read(final String aFileName) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), aFileName).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Expected totals for MixedSample and ServerSample together: MixedSample gives 4 runs, both
     * failures, the ignored test and the assumption failure, and ServerSample adds 2 passing runs,
     * so 4 + 2 = 6.
     */
    private static void assertMixedAndServerSamples(final Result aResult) {
        assertEquals(6, aResult.getRunCount());
        assertEquals(2, aResult.getFailureCount());
        assertEquals(1, aResult.getIgnoreCount());
        assertEquals(1, aResult.getAssumptionFailureCount());
    }

    @Test
    public void poolRunsClassesInServersAndForwardsTheirOutput() throws Exception {
        assertMixedAndServerSamples(run(MixedSample.class, ServerSample.class));
        assertTrue(out.toString("UTF-8").contains("out-line"));
        Thread.sleep(200); // the server's System.err is forwarded by a thread of its own
        assertTrue(err.toString("UTF-8").contains("err-line"));
    }

    @Test
    public void poolRunsClassesQueuedAfterItsServerHasRunDry() throws Exception {
        // A single server process, so both ServerSample classes must go through the same server.
        System.setProperty("com.ericsson.ejunit.processes", "1");
        // SlowSample runs in this JVM, so the server has finished the first class before the last is queued
        final Result result = run(Request.runner(new Suite(new AllDefaultPossibilitiesBuilder(true),
            new Class<?>[] {ServerSample.class, SlowSample.class, ServerSample.class})));
        // 6 runs are ServerSample twice with 2 tests each plus the 2 tests of SlowSample.
        assertEquals(6, result.getRunCount());
        assertTrue(result.wasSuccessful());
    }

    @Test
    public void forkRunsClassesInServers() throws Exception {
        // The fork strategy must give the same totals as the default strategy.
        System.setProperty("com.ericsson.ejunit.strategy", "fork");
        assertMixedAndServerSamples(run(MixedSample.class, ServerSample.class));
    }

    @Test
    public void processesTakeAnExpressionAndRefuseZero() throws Exception {
        // "n/2" is evaluated as an expression; "0" is refused.
        System.setProperty("com.ericsson.ejunit.processes", "n/2");
        assertMixedAndServerSamples(run(MixedSample.class, ServerSample.class));
        System.setProperty("com.ericsson.ejunit.processes", "0");
        final Result result = run(ServerSample.class);
        // The refused value shows up as a failure of the run, not as an exception out of
        // JUnitCore.
        assertTrue(result.getFailures().get(0).getMessage().contains("Must be a positive integer"));
    }

    @Test
    public void debugRunsInThisJvm() throws Exception {
        // In debug mode the tests run in this JVM, so runsInServer, which expects a server, is the
        // failure.
        System.setProperty("com.ericsson.ejunit.debug", "true");
        final Result result = run(ServerSample.class);
        assertEquals(2, result.getRunCount());
        assertEquals("runsInServer", result.getFailures().get(0).getDescription().getMethodName());
    }

    @Test
    public void runWithRunsTheClassInAServer() {
        // No EJUnit4Builder here: the class goes straight to JUnitCore, and both tests must pass,
        // including runsInServer, which fails outside a server as debugRunsInThisJvm shows.
        final Result result = new JUnitCore().run(ServerSample.class);
        assertEquals(2, result.getRunCount());
        assertTrue(result.wasSuccessful());
    }

    @Test
    public void filterRunsOnlyTheChosenTest() throws Exception {
        // The filter is applied after the Suite is built and must reach the server, leaving only
        // MixedSample.passes.
        final Result result = run(Request.runner(new Suite(new EJUnit4Builder(), new Class<?>[] {MixedSample.class}))
            .filterWith(Filter.matchMethodDescription(Description.createTestDescription(MixedSample.class, "passes"))));
        assertEquals(1, result.getRunCount());
        assertTrue(result.wasSuccessful());
    }

    @Test
    public void timeoutFailsTheSlowTest() throws Exception {
        // A 300 ms limit per test; of SlowSample's 2 tests only sleeps runs longer, so 1 failure.
        System.setProperty("com.ericsson.ejunit.timeout", "300");
        final Result result = run(SlowSample.class);
        assertEquals(2, result.getRunCount());
        assertEquals(1, result.getFailureCount());
        assertEquals("sleeps", result.getFailures().get(0).getDescription().getMethodName());
        assertTrue(result.getFailures().get(0).getMessage().contains("timed out after 300 milliseconds"));
    }

    @Test
    public void xmlReportListsEachTestOnceWithTheExceptionType() throws Exception {
        // The asterisk is replaced by the test class name, giving for example "TEST-" plus the
        // class name of ServerSample plus ".xml".
        System.setProperty("com.ericsson.ejunit.reportpattern", folder.getRoot() + "/TEST-*.xml");
        // One server runs both classes, and writes a report of each
        System.setProperty("com.ericsson.ejunit.processes", "1");
        run(MixedSample.class, ServerSample.class);
        final String serverXml = read("TEST-" + ServerSample.class.getName() + ".xml");
        // Although one server ran both classes, each report holds only its own class's tests and
        // output.
        assertTrue(serverXml.contains("errors=\"0\" failures=\"0\"") && serverXml.contains("tests=\"2\""));
        assertFalse(serverXml.contains(MixedSample.class.getName()) || serverXml.contains("out-line"));
        final String xml = read("TEST-" + MixedSample.class.getName() + ".xml");
        assertTrue(xml.contains("errors=\"1\" failures=\"1\""));
        assertTrue(xml.contains("tests=\"4\""));
        // Splitting on "<testcase " gives one piece more than there are matches: 5 pieces mean 4
        // test cases, so each test of MixedSample, ignored and assumed ones included, is listed
        // exactly once.
        assertEquals(5, xml.split("<testcase ").length);
        // A ComparisonFailure is written as a failure and any other exception as an error, each
        // with its type and an XML-escaped message.
        assertTrue(xml.contains("<failure message=\"expected:&lt;[expected]&gt; but was:&lt;[actual]&gt;\" type=\"org.junit.ComparisonFailure\""));
        assertTrue(xml.contains("<error message=\"broken\" type=\"java.lang.IllegalStateException\""));
        assertTrue(xml.contains("<system-out><![CDATA[out-line"));
        assertTrue(xml.contains("<system-err><![CDATA[err-line"));
    }

    @Test
    public void jvmArgumentsReachTheServerEachOnItsOwn() throws Exception {
        // Two arguments in one value, separated by a space; the single ServerIdSample test must
        // pass with "${serverid}" given as written here.
        System.setProperty("com.ericsson.ejunit.jvmargs", "-Xmx256m -Dsome.property=${serverid}");
        final Result result = run(ServerIdSample.class);
        assertEquals(1, result.getRunCount());
        assertTrue(result.wasSuccessful());
    }

    @Test
    public void profilingReportKeepsTheSlowestEntries() throws Exception {
        final File report = new File(folder.getRoot(), "profile.xml");
        System.setProperty("com.ericsson.ejunit.profile", report.getPath());
        System.setProperty("com.ericsson.ejunit.profileMax", "2");
        run(ServerSample.class, SlowSample.class);
        final String xml = read(report.getName());
        // 3 pieces mean 2 test entries: profileMax cuts the 4 tests of ServerSample and SlowSample
        // down to 2.
        assertEquals(3, xml.split("<test ").length);
        // The timeMs of sleeps must start with "1", as that test runs longer than its neighbours.
        assertTrue(xml.contains("<test class=\"" + SlowSample.class.getName() + "\" method=\"sleeps\" timeMs=\"1"));
        // Another entry follows sleeps, so sleeps is listed before it; ProfilingReport sorts
        // slowest first.
        assertTrue(xml.indexOf("sleeps") < xml.indexOf("<test class", xml.indexOf("sleeps")));
        assertTrue(xml.contains("before=\"used="));
        assertTrue(xml.contains("after=\"used="));
        // The absolute path of the report is printed on standard out once it is written.
        assertTrue(out.toString("UTF-8").contains("Wrote test report to: " + report.getAbsolutePath()));
    }

    @Test
    public void tracePrintsALinePerTestAndOneForTheClient() throws Exception {
        System.setProperty("com.ericsson.ejunit.trace", "true");
        run(ServerSample.class);
        final String output = out.toString("UTF-8");
        // One line per server test, prefixed with the server number, with MemoryTrace's
        // used/total/max figures and the time with three decimals.
        assertTrue(output.matches("(?s).*\\[server-\\d+-trace\\]: class.method=" + ServerSample.class.getName()
            + "\\.passes, used=\\d+kB total=\\d+kB max=\\d+kB time=\\d+\\.\\d{3} sec.*"));
        // The "\s*" at the end requires the client's memory line to be the last output of the run.
        assertTrue(output.matches("(?s).*\\[client-trace\\]: used=\\d+kB total=\\d+kB max=\\d+kB\\s*"));
    }

    @Test
    public void printResultsPrintsEachClassAndItsFailures() throws Exception {
        System.setProperty("com.ericsson.ejunit.printresults", "true");
        run(MixedSample.class, ServerSample.class);
        final String output = out.toString("UTF-8");
        // MixedSample has 4 runs, 2 failures and 1 ignored test; its assumption failure is not
        // counted among the failures.
        assertTrue(output.contains(MixedSample.class.getName() + ": Tests run: 4, Failures: 2, Ignored: 1"));
        assertTrue(output.contains(ServerSample.class.getName() + ": Tests run: 2, Failures: 0, Ignored: 0"));
        // The tests' own output must not appear on standard out in this mode.
        assertFalse(output.contains("out-line"));
        // Failures go to the error stream, headed by the test description such as "errs(" plus the
        // class name and ")".
        assertTrue(err.toString("UTF-8").contains("errs(" + MixedSample.class.getName() + ")"));
    }

    @Test
    public void beforeClassFailureIsReportedForItsClass() throws Exception {
        // The 2 runs are ServerSample's only: a class whose @BeforeClass fails adds one failure
        // headed by the class name and no runs.
        final Result result = run(BeforeClassSample.class, ServerSample.class);
        assertEquals(2, result.getRunCount());
        assertEquals(1, result.getFailureCount());
        assertEquals(BeforeClassSample.class.getName(), result.getFailures().get(0).getTestHeader());
        assertEquals("setup broke", result.getFailures().get(0).getMessage());
    }

    @Test
    public void workerFailureFailsTheBatchAndNotTheNext() throws Exception {
        // The JVM refuses the unknown "-Xbogus" option, so no server can start and the batch must
        // fail.
        System.setProperty("com.ericsson.ejunit.jvmargs", "-Xbogus");
        assertFalse(run(ServerSample.class).wasSuccessful());
        System.clearProperty("com.ericsson.ejunit.jvmargs");
        // With the option gone, a new run must succeed, so the failed server leaves nothing behind
        // that breaks the next batch.
        final Result result = run(ServerSample.class);
        assertEquals(2, result.getRunCount());
        assertTrue(result.wasSuccessful());
    }

    @Test
    public void methodNamesKeepTheirCharacters() throws Exception {
        final Result result = run(MixedSample.class);
        // The method name "prüfe" must come back from the server with its non-ASCII character
        // intact.
        assertTrue(result.getFailures().toString().contains("prüfe(" + MixedSample.class.getName() + "): expected"));
    }
}
