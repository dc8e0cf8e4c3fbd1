/*
 * Callback that receives the finished input string from an InputWatcher.
 */
package com.fenvavan.prodigy2L.helpers;

public interface InputCompleteHandler
{
    void handleCompleteInput(InputWatcher watcher, String input);
}
