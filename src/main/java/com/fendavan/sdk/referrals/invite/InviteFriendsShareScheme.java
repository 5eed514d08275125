package com.fendavan.sdk.referrals.invite;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoReferralsChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Referral share screen settings from the portal (the data of GET /referrals/settings/share).
 */
public class InviteFriendsShareScheme {

    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;
    public List<RokoReferralsChannel> channels;

    /**
     * Enabled channels in their order; empty when there are none.
     */
    public List<RokoReferralsChannel> getEnabledChannels() {
        List<RokoReferralsChannel> enabled = new ArrayList<>();
        if (channels != null) {
            for (RokoReferralsChannel channel : channels) {
                if (channel.enabled) {
                    enabled.add(channel);
                }
            }
        }
        return enabled;
    }

    /**
     * The channel with the given name, or null when the scheme has none.
     */
    public RokoReferralsChannel getChannel(String typeAsString) {
        if (channels != null) {
            for (RokoReferralsChannel channel : channels) {
                if (typeAsString != null && typeAsString.equals(channel.type)) {
                    return channel;
                }
            }
        }
        return null;
    }
}
