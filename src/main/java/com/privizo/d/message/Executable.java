/*
 * Lets a message build a Header through execute; some implementations return null.
 */
package com.privizo.d.message;

public interface Executable {

    public Header execute();
}
