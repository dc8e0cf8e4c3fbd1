package com.fenvavan.prodigy2L.helpers;

/**
 * This interface is used to expose the 'reset' command to outside watchers.
 *
 * The reset should be implemented to reset the input controller back to the original value.
 */
public interface InputWatcher
{
    /**
     * Handlers only get this interface, so they can restart input without knowing which kind of
     * watcher called them.
     */
    void reset();
}
