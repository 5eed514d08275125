package com.fendavan.sdk.base;

import android.net.Uri;

/**
 * Prompt, message and thumbnail of a share screen.
 */
public class Preview {

    public String promptText;
    public TextFont promptTextFont;
    public String staticText;
    public TextFont staticTextFont;
    public boolean useStaticMode;
    public ImageFileGroup staticImageFileGroup;
    /**
     * Set by the app (local content); never sent or parsed.
     */
    public transient Uri previewUri;
    public transient Uri fileUri;
}
