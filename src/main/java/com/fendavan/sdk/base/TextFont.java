package com.fendavan.sdk.base;

import java.io.Serializable;

/**
 * Text style from the portal: size in sp and a colour string for RokoColorUtils.
 */
public class TextFont implements Serializable {

    private static final long serialVersionUID = 1L;

    public float size;
    public String color;
}
