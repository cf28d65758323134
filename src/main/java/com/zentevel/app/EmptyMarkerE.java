/*
 * Declares an empty final class that has no members and no behaviour.
 */
package com.zentevel.app;

public final class EmptyMarkerE {}
