// Stand-in for the PSPDFKit PDF SDK (not to be had): a named bookmark on a page.
package com.pspdfkit.bookmarks;

import java.util.Objects;
import java.util.UUID;

public class Bookmark {
    private final String uuid;
    private final String name;
    private final Integer pageIndex;

    public Bookmark(String name, int pageIndex) {
        this(UUID.randomUUID().toString(), name, pageIndex);
    }

    public Bookmark(String uuid, String name, int pageIndex) {
        this.uuid = uuid;
        this.name = name;
        this.pageIndex = pageIndex;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Bookmark)) {
            return false;
        }
        Bookmark bookmark = (Bookmark) other;
        return uuid.equals(bookmark.uuid) && Objects.equals(name, bookmark.name) && Objects.equals(pageIndex, bookmark.pageIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, pageIndex);
    }
}
