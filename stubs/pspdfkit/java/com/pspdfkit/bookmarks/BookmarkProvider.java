// Stand-in for the PSPDFKit PDF SDK (not to be had): the bookmarks of an open document, kept in
// memory (the reader keeps its own file of them).
package com.pspdfkit.bookmarks;

import java.util.ArrayList;
import java.util.List;

public class BookmarkProvider {
    private final List<Bookmark> bookmarks = new ArrayList<>();

    public List<Bookmark> getBookmarks() {
        return new ArrayList<>(bookmarks);
    }

    public boolean addBookmark(Bookmark bookmark) {
        if (bookmarks.contains(bookmark)) {
            return false;
        }
        return bookmarks.add(bookmark);
    }

    public boolean removeBookmark(Bookmark bookmark) {
        return bookmarks.remove(bookmark);
    }
}
