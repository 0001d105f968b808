/*
 * Declares a final class with no members and no behavior.
 */
package com.privizo.ai.light;

public final class EmptyHolder {
}
