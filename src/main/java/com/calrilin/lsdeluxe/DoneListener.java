/*
 * Callback interface with one plain completion hook and one that carries a boolean result.
 */
package com.calrilin.lsdeluxe;

public interface DoneListener {
    void onDone();
    void onDoneResult(boolean result);
}
