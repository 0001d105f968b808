/*
 * Declares an empty final class with no fields or methods.
 */
package com.privizo.d.frame;

public final class ReservedFrame {
}
