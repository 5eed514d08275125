/* Stands in for the App42 client's upload file types (the one the app uploads). */
package com.shephertz.app42.paas.sdk.android.upload;

public enum UploadFileType { IMAGE }
