/*
 * Checks that Configuration, read from system properties named "com.ericsson.ejunit." plus an
 * option, refuses bad values with an IllegalArgumentException that names the problem, and that the
 * process count takes a plain number when no script engine can be found. Each test sets its
 * properties before calling Configuration.getInstance(), and dispose runs after each test so that
 * a configuration read under one test's properties is not carried into the next.
 */
package com.ericsson.ejunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest {

    @After
    public void dispose() {
        Configuration.dispose();
    }

    @Test
    public void refusesInvalidValues() {
        // Each row holds the option name, a value to refuse and a part of the message the
        // exception must contain; some values are out of range, others cannot be parsed at all.
        final String[][] invalid = {
            {"debug", "maybe", "must be a boolean value"},
            {"strategy", "threads", "Invalid value for redhawk.test.strategy: threads"},
            {"processes", "0", "Must be a positive integer"},
            {"processes", "two", "Expression evaluation failed"},
            {"profileMax", "-1", "greater or equal to zero"},
            {"profileMax", "all", "greater or equal to zero"},
            {"timeout", "-1", "greater or equal to zero"},
            {"timeout", "1s", "greater or equal to zero"},
            {"reportpattern", "TEST.xml", "exatly one asterisk"},
            {"reportpattern", "*-*.xml", "exatly one asterisk"},
            {"reportpattern", "*/TEST.xml", "only allowed in file name"},
            {"trace", "on", "must be a boolean value"},
            {"printresults", "yes", "must be a boolean value"},
        };
        // Only one property is set at a time, so the exception can come only from the row under
        // test.
        for (final String[] value : invalid) {
            System.setProperty("com.ericsson.ejunit." + value[0], value[1]);
            try {
                Configuration.getInstance();
                fail(value[0] + "=" + value[1] + " was accepted");
            } catch (final IllegalArgumentException e) {
                // The message is the assertion's text, so a failing row shows what Configuration
                // actually said.
                assertTrue(e.getMessage(), e.getMessage().contains(value[2]));
            } finally {
                // Clearing in finally keeps a bad value from making every later row fail for the
                // wrong reason.
                System.clearProperty("com.ericsson.ejunit." + value[0]);
            }
        }
    }

    @Test
    public void processesTakeANumberWithoutAScriptEngine() {
        final Thread thread = Thread.currentThread();
        final ClassLoader loader = thread.getContextClassLoader();
        // The JDK itself holds no JavaScript engine; it comes only from the class path
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader().getParent());
        System.setProperty("com.ericsson.ejunit.processes", "3");
        try {
            // "3" must still come back as 3 when the expression path cannot be used.
            assertEquals(3, Configuration.getInstance().getNrofProcesses());
        } finally {
            // Both the class loader and the property are restored even if the assertion fails, so
            // later tests in this JVM are not affected.
            thread.setContextClassLoader(loader);
            System.clearProperty("com.ericsson.ejunit.processes");
        }
    }
}
