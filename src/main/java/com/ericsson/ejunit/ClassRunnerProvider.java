package com.ericsson.ejunit;

/**
 * A facade used by the test client to obtain test class runner objects.
 */
interface ClassRunnerProvider {
    
    /**
     * Polls a test class runner from the provider, if one is available.
     * 
     * @return A test class runner, or <code>null</code> if the provider
     *         has no more runners.
     */
    public abstract EJUnit4ClassRunner next();

}
