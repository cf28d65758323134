/*
 * Offers one static method, noOp, whose empty body does nothing and returns at once.
 */
package com.zentevel.app;

public final class NoOpHelperX {
    public static void noOp() {}
}
