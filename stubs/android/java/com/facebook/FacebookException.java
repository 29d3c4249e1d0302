// Stand-in for the Facebook SDK error type.
package com.facebook;

/**
 * Only the no-argument constructor exists here, unlike the SDK's class, which also takes a message
 * or a cause.
 */
public class FacebookException extends RuntimeException {
}
