package com.syvivia.mobile.android.QwickPAY;

/**
 * SelectionItem class
 */
public class SelectionItem
{
	/**
	 * Label shown in the list; it cannot change after construction.
	 */
	protected String mName;
	/**
	 * Checked state. setEnabled changes it in place, so any list holding this item sees the
	 * change.
	 */
	protected boolean mEnabled;
	
	/**
	 * Constructor
	 * 
	 * @param name
	 *            name of list item
	 * @param enabled
	 *            is item checked
	 */
	public SelectionItem(String name, boolean enabled)
	{
		mName = name;
		mEnabled = enabled;
	}

	/**
	 * Get name of item
	 * 
	 * @return name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Get enabled status of item
	 * 
	 * @return enabled status
	 */
	public boolean getEnabled()
	{
		return mEnabled;
	}

	/**
	 * Set enabled status of item
	 * 
	 * @param enabled enabled status
	 */
	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

}
