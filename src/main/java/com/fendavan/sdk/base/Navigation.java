package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

/**
 * Close and done buttons of a share screen.
 */
public class Navigation {

    public boolean closeButtonEnabled;
    public boolean useTextForCloseButton;
    public String closeButtonText;
    public TextFont closeButtonTextFont;
    public ImageFileGroup closeButtonImageFileGroup;
    /**
     * Set by the app in place of the portal image; never sent or parsed.
     */
    public transient Drawable closeButtonDrawable;

    public boolean doneButtonEnabled;
    public boolean useTextForDoneButton;
    public String doneButtonText;
    public TextFont doneButtonTextFont;
    public ImageFileGroup doneButtonImageFileGroup;
}
