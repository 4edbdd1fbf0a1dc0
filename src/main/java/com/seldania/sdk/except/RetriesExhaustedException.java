/*
 * A checked exception with only the default constructor, so it carries no message or cause.
 */
package com.seldania.sdk.except;

/**
 * Thrown by {@link com.seldania.sdk.util.http.HttpHelper} when every attempt at a request has
 * failed.
 */
public class RetriesExhaustedException extends Exception {

    private static final long serialVersionUID = 1L;

}
