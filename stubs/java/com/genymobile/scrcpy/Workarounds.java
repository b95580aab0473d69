/*
 * Stand-in for scrcpy's Workarounds (outside code that no registry serves). On a device it
 * prepares the app_process runtime; in the Robolectric host there is nothing to prepare.
 */
package com.genymobile.scrcpy;

public final class Workarounds {
    private Workarounds() {
    }

    public static void apply() {
    }
}
