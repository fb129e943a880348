/*
 * Carries only a message, with no cause, for failures that are raised unchecked.
 */
package com.gartetec.iq.client;

/**
 * Unchecked, so the optimizer's field records can refuse an illegal info while being read.
 */
public final class OptimizerException extends RuntimeException {

    public OptimizerException(String message) {
        super(message);
    }

}
