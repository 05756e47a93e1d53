/* Stand-in for the card reader SDK (not on these machines): whether the reader has read a card. */
package com.syvivia.mobile.android.mtlib;

public enum MTCardDataState {
    DataNotReady, DataReady
}
