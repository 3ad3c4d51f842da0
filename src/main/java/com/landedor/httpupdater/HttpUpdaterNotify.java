/*
 * Callbacks that HttpUpdater posts to the main looper. A run that is not interrupted while waiting
 * ends with onCleanup, whether it succeeded or failed.
 */
package com.landedor.httpupdater;

public interface HttpUpdaterNotify {
    void onBegin();
    void onProgress(HttpUpdaterProgress filephase, int index, String extdesc);
    void onQueryMetwork();
    void onUpdateDone();
    void onRepairDone();
    void onCleanup();
    void onError(HttpUpdaterError error, String data);
    /** A run stopped by HttpUpdater.ternimate(); onCleanup follows. */
    default void onTernimate() {
    }
}
