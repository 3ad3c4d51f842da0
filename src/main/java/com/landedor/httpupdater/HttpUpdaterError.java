/*
 * Failure kinds that HttpUpdater passes to onError along with a detail string.
 */
package com.landedor.httpupdater;

public enum HttpUpdaterError {
    HE_SUCCEED,
    HE_NET_IO_FAILED,
    HE_JSON_PARSE,
    HE_DOWNLOAD_FILES,
}
