package com.fendavan.sdk.base;

import java.util.List;

/**
 * A group of uploaded image files. The usable address of a file is file.url; the url beside it is
 * only a fallback.
 */
public class ImageFileGroup extends BaseObject {

    private static final long serialVersionUID = 1L;

    public List<File> files;

    /**
     * Null when the group has no files.
     */
    public String getFirstUrl() {
        if (files == null || files.isEmpty() || files.get(0) == null) {
            return null;
        }
        File first = files.get(0);
        return first.file != null && first.file.url != null ? first.file.url : first.url;
    }

    public static class File extends BaseObject {

        private static final long serialVersionUID = 1L;

        public String alias;
        public File file;
        public String url;
    }
}
