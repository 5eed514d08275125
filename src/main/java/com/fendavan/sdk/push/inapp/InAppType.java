package com.fendavan.sdk.push.inapp;

/**
 * What InAppActivity shows: an overlay (GET /overlays/{id}) or a promo campaign
 * (GET /promo/campaigns/{id}).
 */
public enum InAppType {
    TYPE_OVERLAY,
    TYPE_PROMO
}
