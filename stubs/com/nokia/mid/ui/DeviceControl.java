package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device API (lights and vibration), which no served package
 * has. There is no device behind it: it only refuses the arguments a device refuses, as its
 * callers expect.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
        if (num < 0 || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
    }

    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
    }
}
