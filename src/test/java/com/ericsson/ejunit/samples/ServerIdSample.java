package com.ericsson.ejunit.samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sample test class that passes only in a server JVM started with the JVM
 * arguments "-Xmx256m -Dsome.property=${serverid}"; not run by Surefire on its own.
 */
public class ServerIdSample {

    @Test
    public void seesItsServerId() {
        // Unset property throws NullPointerException: an error, not a failure.
        assertTrue(System.getProperty("some.property").matches("server-\\d+"));
        // -Xmx256m caps maxMemory at 268,435,456 bytes.
        assertTrue(Runtime.getRuntime().maxMemory() <= 256L * 1024 * 1024);
    }
}
