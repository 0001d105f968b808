package com.privizo.ble;

/**
 * GATT profile of the fit patch: its service, the characteristics FitBleDevice looks for in it, and
 * the notification descriptor.
 */
public final class FitBleUuids {

    public static final String SERVICE_UUID = "8c4b0001-7f2e-4f5d-9a61-3c2d1e0f5a70";
    /** Frames to the device (encrypted). */
    public static final String WRITE_UUID = "8c4b0002-7f2e-4f5d-9a61-3c2d1e0f5a70";
    public static final String READ_UUID = "8c4b0003-7f2e-4f5d-9a61-3c2d1e0f5a70";
    public static final String STREAM_UUID = "8c4b0004-7f2e-4f5d-9a61-3c2d1e0f5a70";
    public static final String EXTRA_UUID = "8c4b0005-7f2e-4f5d-9a61-3c2d1e0f5a70";
    /** Frames from the device (encrypted), by notification. */
    public static final String NOTIFY_UUID = "8c4b0006-7f2e-4f5d-9a61-3c2d1e0f5a70";
    /** Client characteristic configuration. */
    public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The name of a known service, else defaultName.
     */
    public static String findService(String uuid, String defaultName) {
        return SERVICE_UUID.equals(uuid) ? "Fit Service" : defaultName;
    }
}
