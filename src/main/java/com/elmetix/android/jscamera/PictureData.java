/*
 * Carries one byte array in a mutable, package-private field.
 */
package com.elmetix.android.jscamera;

class PictureData {
    /**
     * Stays null until code in this package assigns it.
     */
    byte[] binaryArray;
}
