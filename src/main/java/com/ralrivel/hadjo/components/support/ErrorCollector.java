package com.ralrivel.hadjo.components.support;

/**
 * <p>
 *     Collects the data from the environment and sends off.
 * </p>
 */
public interface ErrorCollector {
    /**
     * The collection and submission based on the implementer.
     */
    void submit(Throwable throwable);
}
