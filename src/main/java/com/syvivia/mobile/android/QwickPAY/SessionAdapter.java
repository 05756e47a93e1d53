/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.syvivia.mobile.android.QwickPAY;

public interface SessionAdapter {
}
