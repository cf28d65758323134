/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.zentevel.app;

public final class EmptyMarkerM {
}
