package com.ericsson.ejunit.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Sample test class with a passing, a failing, an erroring, an ignored and an
 * assumption-failing test; not run by Surefire on its own.
 */
public class MixedSample {

    @Test
    public void passes() {
        System.out.println("out-line");
        System.err.println("err-line");
    }

    @Test
    public void prüfe() {
        assertEquals("expected", "actual");
    }

    @Test
    public void errs() {
        // An unexpected exception, unlike the assertion above, counts as an error.
        throw new IllegalStateException("broken");
    }

    @Ignore
    @Test
    public void ignored() {
    }

    @Test
    public void assumes() {
        // A false assumption makes JUnit report this test as skipped, not failed.
        assumeTrue(false);
    }
}
