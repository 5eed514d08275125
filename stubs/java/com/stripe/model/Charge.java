/* Stand-in for the Stripe client (a billing service, not rebuilt here): a charge answers unpaid. Only test code
 * may set PAID to true. */
package com.stripe.model;

import com.stripe.exception.StripeException;

import java.util.Map;
import java.util.UUID;

public class Charge {
    /** Switched to true by tests alone. */
    public static boolean PAID = false;

    private final String id = "ch_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final boolean paid = PAID;

    public static Charge create(Map<String, Object> params) throws StripeException {
        if (!(params.get("amount") instanceof Number)) throw new StripeException("amount is required");
        return new Charge();
    }

    public String getId() {
        return id;
    }

    public Boolean getPaid() {
        return paid;
    }
}
