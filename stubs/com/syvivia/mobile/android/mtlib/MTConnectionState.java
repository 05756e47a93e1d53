/* Stand-in for the card reader SDK (not on these machines): a reader's connection state. */
package com.syvivia.mobile.android.mtlib;

public enum MTConnectionState {
    Connected, Disconnected, Connecting, Disconnecting, Error
}
