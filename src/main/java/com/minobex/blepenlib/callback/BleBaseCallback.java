/*
 * Empty abstract base class that declares no members.
 */
package com.minobex.blepenlib.callback;

public abstract class BleBaseCallback {
}
