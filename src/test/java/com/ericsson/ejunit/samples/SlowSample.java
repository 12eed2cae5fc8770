package com.ericsson.ejunit.samples;

import org.junit.Test;

/**
 * Sample test class with a test that takes a second; not run by Surefire on its own.
 */
public class SlowSample {

    @Test
    public void sleeps() throws InterruptedException {
        // The one-second pause gives timing reports a measurably slow test.
        Thread.sleep(1000);
    }

    @Test
    public void passes() {
    }
}
