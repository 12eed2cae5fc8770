package com.ericsson.ejunit;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Generates XML test report files to disk. The output file pattern
 * must include an asterisk (*) which is replaced with the name of the
 * test suite generating the output file.
 */

final class XmlWriterRunListener extends RunListener {
    private static final String NEW_LINE = System.getProperty("line.separator");
    
    /**
     * SimpleDateFormat is not thread-safe, and these static instances are shared by every
     * listener.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss"); 
    private static final DecimalFormat decimalFormat;

    static {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        // The decimal separator is fixed to '.' so times in the XML do not follow the locale. For
        // example, 1234 ms formats as "1.234" and 1500 ms as "1.5".
        decimalFormat = new DecimalFormat("#.###", otherSymbols);
    }

    private static abstract class TestCase {
        private long time;
        
        TestCase(final long aExecutionTime) {
            time = aExecutionTime;
        }
        long getExecutionTime() {
            return time;
        }

        abstract String toXmlString();
    }
    
    private static final class SuccesfulTestCase extends TestCase {
        private final Description description;
        SuccesfulTestCase(final Description aDescription, final long aExecutionTimeMs) {
            super(aExecutionTimeMs);
            description = aDescription;
        }
        
        @Override
        String toXmlString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("<testcase classname=\"");
            sb.append(description.getTestClass().getName());
            sb.append("\" name=\"");
            sb.append(description.getMethodName());
            sb.append("\" time=\"");
            sb.append(XmlWriterRunListener.decimalFormat.format(getExecutionTime() / 1000.0));
            sb.append("\" />");
            return sb.toString();
        }
    }
    
    private static final class FailureTestCase extends TestCase {
        private final Failure failure;
        FailureTestCase(final Failure aFailure, final long aExecutionTimeMs) {
            super(aExecutionTimeMs);
            failure = aFailure;
        }
        
        @Override
        String toXmlString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("<testcase classname=\"");
            // Failure entries use getClassName, while successful ones use
            // getTestClass().getName().
            sb.append(failure.getDescription().getClassName());
            sb.append("\" name=\"");
            sb.append(failure.getDescription().getMethodName());
            sb.append("\" time=\"");
            sb.append(XmlWriterRunListener.decimalFormat.format(getExecutionTime() / 1000.0));
            sb.append("\">");
            sb.append(NEW_LINE);
            sb.append("      <failure message=\"");
            sb.append(makeXmlCompatible(failure.getMessage()));
            sb.append("\" type=\"");
            sb.append(failure.getException().getClass().getName());
            sb.append("\">");
            // The trace is escaped here; the CDATA output sections further down are not escaped.
            sb.append(makeXmlCompatible(failure.getTrace()));
            sb.append("</failure>");
            sb.append(NEW_LINE);
            sb.append("</testcase>");
            return sb.toString();
        }
    }

    private static final class ErrorTestCase extends TestCase {
        private final Failure failure;
        ErrorTestCase(final Failure aFailure, final long aExecutionTimeMs) {
            super(aExecutionTimeMs);
            failure = aFailure;
        }
        
        @Override
        String toXmlString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("<testcase classname=\"");
            sb.append(failure.getDescription().getClassName());
            sb.append("\" name=\"");
            sb.append(failure.getDescription().getMethodName());
            sb.append("\" time=\"");
            sb.append(XmlWriterRunListener.decimalFormat.format(getExecutionTime() / 1000.0));
            sb.append("\">");
            sb.append(NEW_LINE);
            sb.append("      <error message=\"");
            sb.append(makeXmlCompatible(failure.getMessage()));
            sb.append("\" type=\"");
            sb.append(failure.getException().getClass().getName());
            sb.append("\">");
            sb.append(makeXmlCompatible(failure.getTrace()));
            sb.append("</error>");
            sb.append(NEW_LINE);
            sb.append("</testcase>");
            return sb.toString();
        }
    }

    private Class<?> testClass;
    private long startTime;
    private long testCaseStartTime;
    private long endTime;
    private int finished = 0;
    private int failures = 0;
    private int errors = 0;
    private boolean testFailed;

    private final String systemPropertyXml;
    private final String outputFilePattern;
    private final ByteArrayOutputStream outputStream;
    private final ByteArrayOutputStream errorStream;
    private final OutputStream outputStreamAdapter;
    private final OutputStream errorStreamAdapter;
    private ArrayList<TestCase> testCases;
    
    /**
     * The system properties are turned into XML once, when the listener is built, so later changes
     * to them do not show in the report.
     */
    XmlWriterRunListener(final String aOutputFilePattern) {
        testCases = new ArrayList<TestCase>();
        
        outputFilePattern = aOutputFilePattern;
        outputStream = new ByteArrayOutputStream();
        errorStream = new ByteArrayOutputStream();
        outputStreamAdapter = new BufferedOutputStream(outputStream);
        errorStreamAdapter = new BufferedOutputStream(errorStream);
        
        // Generate string used as system property section in XML file
        final StringBuilder systemPropertyStringBuilder = new StringBuilder();
        systemPropertyStringBuilder.append("  <properties>");
        systemPropertyStringBuilder.append(NEW_LINE);
        final Properties properties = System.getProperties();
        for (Object key : properties.keySet()) {
            systemPropertyStringBuilder.append("    <property name=\"");
            systemPropertyStringBuilder.append(makeXmlCompatible(String.valueOf(key)));
            systemPropertyStringBuilder.append("\" value=\"");
            systemPropertyStringBuilder.append(makeXmlCompatible(String.valueOf(properties.get(key))));
            systemPropertyStringBuilder.append("\"/>");
            systemPropertyStringBuilder.append(NEW_LINE);
        } 
        systemPropertyStringBuilder.append("  </properties>");
        systemPropertyStringBuilder.append(NEW_LINE);
        systemPropertyXml = systemPropertyStringBuilder.toString();
    }
    
    /**
     * Called before any tests have been run.
     */
    @Override
    public void testRunStarted(final Description aDescription) throws Exception {
        testClass = aDescription.getTestClass();
        startTime = System.currentTimeMillis();
        // A pooled server runs several classes, each with a report of its own
        testCases.clear();
        finished = 0;
        failures = 0;
        errors = 0;
        outputStream.reset();
        errorStream.reset();
    }
   
    /**
     * Called when all tests have finished
     */
    @Override
    public void testRunFinished(final Result aResult) throws Exception {
        endTime = System.currentTimeMillis();
        // Every "*" in the pattern is replaced; for example, "TEST-*.xml" gives
        // "TEST-com.x.MyTest.xml".
        final File outputFile = new File(outputFilePattern.replace("*", testClass.getName()));
        writeXmlFile(outputFile);
    }

    /**
     * Called when an atomic test is about to be started.
     */
    @Override
    public void testStarted(final Description aDescription) throws Exception {
        testCaseStartTime = System.currentTimeMillis();
        testFailed = false;
    }

    /**
     * Called when an atomic test has finished, whether the test succeeds or fails.
     */
    @Override
    public void testFinished(final Description aDescription) throws Exception {
        // JUnit calls testFinished after a failure as well; a failed test keeps only its failure
        // entry, and every finished test is counted once.
        if (!testFailed) {
            testCases.add(new SuccesfulTestCase(aDescription, System.currentTimeMillis() - testCaseStartTime));
        }
        finished++;
    }

    /**
     * Called when an atomic test fails.
     * 
     * @param aFailure describes the test that failed and the exception that was thrown
     */
    @Override
    public void testFailure(final Failure aFailure) throws Exception {
        testFailed = true;
        // AssertionError counts as a failure; any other throwable counts as an error, following
        // the JUnit XML convention.
        if (aFailure.getException() instanceof AssertionError) {
            testCases.add(new FailureTestCase(aFailure, System.currentTimeMillis() - testCaseStartTime));
            failures++;
        } else {
            testCases.add(new ErrorTestCase(aFailure, System.currentTimeMillis() - testCaseStartTime));
            errors++;
        }
    }

    /**
     * Called when a test will not be run, generally because a test method is annotated with {@link org.junit.Ignore}.
     * 
     * @param aDescription describes the test that will not be run
     */
    @Override
    public void testIgnored(final Description aDescription) throws Exception {
        // Do nothing
    }

    /**
     * Called when an atomic test flags that it assumes a condition that is false.
     * 
     * @param aFailure describes the test that failed and the {@link AssumptionViolatedException} that was thrown
     */
    @Override
    public void testAssumptionFailure(final Failure aFailure) {
        // Do nothing
    }

    /**
     * Writes the xml file using a very simple approach with no dependencies.
     */
    private void writeXmlFile(final File aOutputFile) throws IOException {
        final PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aOutputFile), "UTF-8")));
        try {
            final String testSuiteTime = XmlWriterRunListener.decimalFormat.format((endTime - startTime) / 1000.0);
            final String timestamp = XmlWriterRunListener.dateFormat.format(startTime) + "T" + XmlWriterRunListener.timeFormat.format(startTime);
        
            // Start of the test suite
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"); sb.append(NEW_LINE);
            sb.append("<!-- Test suite report generated using " + this.getClass().getName() + " -->"); sb.append(NEW_LINE);
            sb.append("  <testsuite errors=\""); sb.append(errors); sb.append("\" failures=\""); sb.append(failures); sb.append("\" hostname=\"");
            sb.append(InetAddress.getLocalHost().getHostName()); sb.append("\" name=\"");
            sb.append(testClass.getName()); sb.append("\" tests=\""); sb.append(finished); sb.append("\" time=\"");
            sb.append(testSuiteTime); sb.append("\" timestamp=\""); sb.append(timestamp); sb.append("\">");
            sb.append(NEW_LINE);
        
            // Add properties section
            sb.append(systemPropertyXml);
            writer.append(sb.toString());
            sb = null;
        
            // Add all test cases
            for (TestCase testCase : testCases) {
                writer.println("    " + testCase.toXmlString());
            }

            // Add system output section
            outputStreamAdapter.flush();
            errorStreamAdapter.flush();        
            // A "]]>" in the output is split over two CDATA sections. toString uses the default
            // charset, while the file is UTF-8.
            writer.println("  <system-out><![CDATA[" + outputStream.toString().replace("]]>", "]]]]><![CDATA[>") + "]]></system-out>");
            writer.println("  <system-err><![CDATA[" + errorStream.toString().replace("]]>", "]]]]><![CDATA[>") + "]]></system-err>");
        
            // End of the test suite
            writer.println("</testsuite>");
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Get a stream containing all that has been written to the standard output stream.
     */
    public OutputStream getOutputStream() {
        return outputStreamAdapter;
    }

    /**
     * Get a stream containing all that has been written to the standard error stream.
     */
    public OutputStream getErrorStream() {
        return errorStreamAdapter;
    }

    /**
     * Escapes the four characters that matter inside attributes; '&' has to go first, or the
     * entities added after it would be escaped twice. Example: a<"b" becomes a&lt;&quot;b&quot;.
     */
    static String makeXmlCompatible(String aString) {
        // Exceptions without a message yield null
        if (aString == null) {
            return "";
        }
        aString = aString.replaceAll("&", "&amp;");
        aString = aString.replaceAll("<", "&lt;");
        aString = aString.replaceAll(">", "&gt;");
        aString = aString.replaceAll("\"", "&quot;");
        return aString;
    }
    
}
