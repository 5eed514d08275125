/* Stand-in for the Stripe client (a billing service, not rebuilt here): its checked failure. */
package com.stripe.exception;

public class StripeException extends Exception {
    public StripeException(String message) {
        super(message);
    }
}
