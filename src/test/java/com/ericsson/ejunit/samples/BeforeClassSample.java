package com.ericsson.ejunit.samples;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sample test class whose class setup fails; not run by Surefire on its own.
 */
public class BeforeClassSample {

    @BeforeClass
    public static void setUp() {
        // JUnit then reports a class-level failure and never runs passes.
        throw new IllegalStateException("setup broke");
    }

    @Test
    public void passes() {
    }
}
