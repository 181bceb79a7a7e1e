package com.pririvex.radex.ui.operations;

/**
 * Interface of an operation that can be applied and canceled
 *
 */
public interface Operation<L> {

    /**
     * This method applies the operation
     *
     * @param listener Operation listener
     */
    void start(L listener);

    /**
     * This method cancels the operation.
     */
    void destroy();

}
