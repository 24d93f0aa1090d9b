// Stand-in for the PSPDFKit PDF SDK (not to be had): where a document's bytes are read from when
// they are not in a file.
package com.pspdfkit.document.providers;

public interface DataProvider {
    long getSize();

    byte[] read(long size, long offset);

    /** Called once the document no longer needs the provider. */
    void release();

    String getTitle();

    String getUid();
}
