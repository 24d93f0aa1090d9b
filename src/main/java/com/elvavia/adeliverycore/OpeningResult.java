/*
 * Gives each opening outcome a fixed int through getValue. A positive value means the archive
 * opened, and a negative one names why it did not.
 */
package com.elvavia.adeliverycore;

/**
 * The result of opening an archive (JNICore.openResult). The absolute value of each code is the
 * constant's position + 1; only DOCOPEN_OK is positive.
 */
public enum OpeningResult {
    DOCOPEN_OK(1),
    DOCOPEN_FILE_NOT_FOUND(-2),
    DOCOPEN_NOT_AN_ARCHIVE(-3),
    DOCOPEN_NOT_ACTIVATED(-4);

    private final int value;

    OpeningResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
