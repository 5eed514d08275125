/* Stands in for the App42 client's upload result: the uploaded files with their URLs (file URIs in the app's storage). */
package com.shephertz.app42.paas.sdk.android.upload;

import java.util.ArrayList;

public class Upload {

    final ArrayList<File> fileList = new ArrayList<>();

    public ArrayList<File> getFileList() {
        return fileList;
    }

    public static class File {
        private final String name, type, url, description;

        File(String name, String type, String url, String description) {
            this.name = name;
            this.type = type;
            this.url = url;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        /** No short links here: the same file URI. */
        public String getTinyUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
