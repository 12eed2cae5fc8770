package com.ericsson.ejunit;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.internal.runners.statements.FailOnTimeout;
import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * The class runner a server process uses to execute a test class,
 * optionally limited to some of its tests and to a time per test.
 */
final class ServerClassRunner extends BlockJUnit4ClassRunner {

    /**
     * Timeout of each test, in milliseconds; 0 means no limit.
     */
    private final int timeoutMs;

    /**
     * Instantiates a runner without test timeout.
     * 
     * @param aClass The test class.
     * @throws InitializationError If the test class is not valid.
     */
    ServerClassRunner(final Class<?> aClass) throws InitializationError {
        // 0 disables the per-test limit.
        this(aClass, 0);
    }

    /**
     * Instantiates a runner failing each test that runs longer than the timeout.
     * 
     * @param aClass The test class.
     * @param aTimeoutMs Timeout of each test in milliseconds, 0 means no limit.
     * @throws InitializationError If the test class is not valid.
     */
    ServerClassRunner(final Class<?> aClass, final int aTimeoutMs) throws InitializationError {
        super(aClass);
        timeoutMs = aTimeoutMs;
    }

    /**
     * Keeps only the tests whose description text, such as
     * "method(fully.qualified.Class)", is in the list.
     * 
     * @param aTests Description texts of the tests to run, or an empty list to run them all.
     * @throws NoTestsRemainException If none of the tests is in the list.
     */
    public void includeTests(final List<String> aTests) throws NoTestsRemainException {
        // With an empty list no filter is installed at all, so every test runs.
        if (aTests.isEmpty()) {
            return;
        }
        filter(new Filter() {
            @Override
            public boolean shouldRun(final Description aDescription) {
                // Called for each test's description and compared by exact text. If no test
                // matches, filter throws NoTestsRemainException.
                return aTests.contains(aDescription.toString());
            }

            @Override
            public String describe() {
                return "tests " + aTests;
            }
        });
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Statement withPotentialTimeout(final FrameworkMethod aMethod, final Object aTest, final Statement aNext) {
        // The superclass keeps any timeout from @Test. The configured limit wraps that statement,
        // so both apply and the shorter one ends the test.
        final Statement statement = super.withPotentialTimeout(aMethod, aTest, aNext);
        if (timeoutMs == 0) {
            return statement;
        }
        // The resulting failure reads "test timed out after 300 milliseconds" for 300 ms, which
        // EJUnit4BuilderTest checks.
        return FailOnTimeout.builder().withTimeout(timeoutMs, TimeUnit.MILLISECONDS).build(statement);
    }
}
