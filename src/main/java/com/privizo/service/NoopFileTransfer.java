/*
 * Implements ObjectStore as a stub that transfers nothing: every put method returns false,
 * downloadToFile returns 0, and getBytes returns an empty array whatever range is asked for.
 */
package com.privizo.service;

import java.io.File;

public final class NoopFileTransfer implements ObjectStore {
    @Override
    public boolean putBytes(String bucket, String key, byte[] data) {
        return false;
    }

    @Override
    public boolean putPart(String bucket, String key, int index, byte[] data) {
        return false;
    }

    @Override
    public boolean putFile(String bucket, String key, File file) {
        return false;
    }

    @Override
    public long downloadToFile(String bucket, String key, File file) {
        return 0;
    }

    @Override
    public byte[] getBytes(String bucket, String key, int start, int length) {
        return new byte[0];
    }
}
