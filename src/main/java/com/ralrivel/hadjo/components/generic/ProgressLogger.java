package com.ralrivel.hadjo.components.generic;

/**
 * Intended to be used as logger during long running tasks, to allow external
 * control of these tasks or to propagate the logging information to other
 * class / logging device.
 *
 *
 */
public interface ProgressLogger {

    /**
     * Logs the supplied message.
     *
     * @param message
     */
    void log(String message);

}
