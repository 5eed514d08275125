package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

import com.fendavan.sdk.share.RokoShareChannelType;

import java.io.Serializable;

/**
 * One channel of the share scheme; type holds the channel name ("email", "sms", ...).
 */
public class RokoShareChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public boolean enabled;
    public String headerText;
    public String bodyText;
    public String footerText;
    public String subjectText;
    public boolean isSubjectFromSource;
    public ImageFileGroup imageFileGroup;
    /**
     * Set by the app in place of the portal image; never sent or parsed.
     */
    public transient Drawable imageDrawable;

    public RokoShareChannelType getChannelType() {
        return RokoShareChannelType.getByString(type);
    }
}
