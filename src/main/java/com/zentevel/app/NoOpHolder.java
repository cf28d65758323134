/*
 * Holds a single static method that takes no arguments and does nothing.
 */
package com.zentevel.app;

public final class NoOpHolder {
    public static void noOp() {}
}
