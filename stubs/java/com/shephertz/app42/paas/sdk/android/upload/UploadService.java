/*
 * Stands in for the App42 client's upload service: the file is copied into the app's storage and its URL is the
 * copy's file URI. Errors: 1400 missing parameter or no such local file.
 */
package com.shephertz.app42.paas.sdk.android.upload;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Store;

public class UploadService {

    public void uploadFile(final String name, final String filePath, final UploadFileType fileType, final String description, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(name, filePath, fileType);
            Upload upload = new Upload();
            upload.fileList.add(new Upload.File(name, fileType.name(), App42Store.copy(filePath, "upload", name), description));
            return upload;
        });
    }
}
