/*
 * Callback by which a selection screen reports a changed item.
 */
package com.syvivia.mobile.android.QwickPAY;

/**
 * SelectionAdapter interface
 */
public interface SelectionAdapter 
{
	public void onSelectionUpdate(int position, SelectionItem item);
}
