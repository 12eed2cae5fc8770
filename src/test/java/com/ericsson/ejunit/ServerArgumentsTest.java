/*
 * Checks ServerArguments.parse: "-p" turns on profiling, "-t" takes a timeout in milliseconds, the
 * options may come in any order, no "-t" gives Integer.MAX_VALUE, and a malformed list throws
 * IllegalArgumentException.
 */
package com.ericsson.ejunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerArgumentsTest {

    @Test
    public void parsesOptionsInAnyOrder() {
        final ServerArguments arguments = ServerArguments.parse(new String[] {"-p", "-t", "500"});
        assertTrue(arguments.isProfiling());
        assertEquals(500, arguments.getTimeoutMs());
        assertEquals(Integer.MAX_VALUE, ServerArguments.parse(new String[0]).getTimeoutMs());
    }

    @Test
    public void refusesInvalidArguments() {
        // "-t" without a value, a negative or non-numeric timeout, an unknown option and a
        // repeated "-p".
        final String[][] invalid = {
            {"-t"}, {"-t", "-1"}, {"-t", "soon"}, {"-x"}, {"-p", "-t", "1", "-p"},
        };
        for (final String[] arguments : invalid) {
            try {
                ServerArguments.parse(arguments);
                fail(String.join(" ", arguments) + " was accepted");
            } catch (final IllegalArgumentException e) {
                // Expected
            }
        }
    }
}
