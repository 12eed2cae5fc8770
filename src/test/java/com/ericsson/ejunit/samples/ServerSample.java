package com.ericsson.ejunit.samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ericsson.ejunit.EJUnit4ClassRunner;

/**
 * Sample test class that passes only when run in a server JVM; not run by
 * Surefire on its own.
 */
@RunWith(EJUnit4ClassRunner.class)
public class ServerSample {

    @Test
    public void runsInServer() {
        // sun.java.command begins with the JVM's main class, so this identifies the launching
        // process.
        assertTrue(System.getProperty("sun.java.command").startsWith("com.ericsson.ejunit.Server"));
    }

    @Test
    public void passes() {
    }
}
