/* Stand-in for the Stripe client (a billing service, not rebuilt here): only the key setting the app calls. */
package com.stripe;

public class Stripe {
    public static String apiKey;
}
