/*
 * Callback that reports whether a function security check succeeded or was cancelled.
 */
package com.syvivia.mobile.android.QwickPAY;

public interface FunctionSecurityAdapter
{
    void onFunctionSecuritySuccess  ();
    void onFunctionSecurityCancelled();
}
