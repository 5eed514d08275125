package com.fendavan.sdk.share;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Share screen settings from the portal (the data of GET /share/settings).
 */
public class RokoShareScheme {

    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;
    public List<RokoShareChannel> channels;

    /**
     * Enabled channels in their order; empty when there are none.
     */
    public List<RokoShareChannel> getEnabledChannels() {
        List<RokoShareChannel> enabled = new ArrayList<>();
        if (channels != null) {
            for (RokoShareChannel channel : channels) {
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
    public RokoShareChannel getChannel(String typeAsString) {
        if (channels != null) {
            for (RokoShareChannel channel : channels) {
                if (channel.type != null && channel.type.equalsIgnoreCase(typeAsString)) {
                    return channel;
                }
            }
        }
        return null;
    }
}
