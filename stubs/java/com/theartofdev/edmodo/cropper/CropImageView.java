/*
 * Stand-in for the image cropper's CropImageView: only its Guidelines option is used (whether the crop
 * screen draws rule-of-thirds lines over the picture).
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON
    }
}
