/* Stand-in for the card reader SDK (not on these machines): how the app reaches a reader. */
package com.syvivia.mobile.android.mtlib;

public enum MTConnectionType {
    Audio, BLE, BLEEMV, BLEEMVT, Bluetooth, Net, Net_TLS12
}
