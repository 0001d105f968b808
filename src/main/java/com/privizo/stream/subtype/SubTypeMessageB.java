package com.privizo.stream.subtype;

/**
 * Command 9 with sub-type byte 2 after the header; read and written as SubTypeMessageA is.
 */
public class SubTypeMessageB extends SubTypeMessageA {

    public SubTypeMessageB() {
    }
}
