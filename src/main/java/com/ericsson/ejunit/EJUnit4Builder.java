package com.ericsson.ejunit;

import org.junit.runner.Runner;
import org.junit.runners.JUnit4;
import org.junit.runners.model.RunnerBuilder;

/**
 * Custom test builder producing test runners that delegates test 
 * class execution to external processes when configured by
 * system properties.
 */
public final class EJUnit4Builder extends RunnerBuilder {

    /** 
     * {@inheritDoc}
     */
    @Override
    public Runner runnerForClass(final Class<?> aTestClass) throws Throwable {
        
        // Debug mode
        if (Configuration.getInstance().isDebug()) {
            // Debug mode uses the plain JUnit4 runner, so no runner counting or server processes
            // are involved.
            return new JUnit4(aTestClass);
        }
        
        // Produce a wrapper that execute test classes in external processes
        return new EJUnit4ClassRunner(aTestClass);
    }
}
