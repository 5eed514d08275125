/*
 * Declares a class with no fields, methods or explicit constructors.
 */
package com.talrivel.beans;

public class TalrivelPaymentDescription {
}
