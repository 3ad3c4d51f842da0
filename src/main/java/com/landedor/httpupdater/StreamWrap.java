/*
 * Declares paired input and output stream wrappers for downloads and hashing.
 */
package com.landedor.httpupdater;

import java.io.InputStream;
import java.io.OutputStream;

interface StreamWrap {
    InputStream wrap(InputStream inputStream);
    OutputStream wrap(OutputStream outputStream);
}
