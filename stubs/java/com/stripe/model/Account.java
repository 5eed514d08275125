/* Stand-in for the Stripe client (a billing service, not rebuilt here): connecting gives an account id for the
 * e-mail the user entered. */
package com.stripe.model;

import com.stripe.exception.StripeException;

import java.util.Map;

public class Account {
    private final String id;

    private Account(String id) {
        this.id = id;
    }

    public static Account create(Map<String, Object> params) throws StripeException {
        Object email = params.get("email");
        if (email == null || email.toString().trim().isEmpty()) throw new StripeException("email is required");
        return new Account("acct_" + Integer.toHexString(email.toString().trim().toLowerCase().hashCode()));
    }

    public String getId() {
        return id;
    }
}
