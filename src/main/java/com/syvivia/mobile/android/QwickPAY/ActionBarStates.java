package com.syvivia.mobile.android.QwickPAY;

/**
 * What a screen asks of the action bar: its title, whether back leaves it and whether the drawer
 * may open.
 */
public class ActionBarStates
{
    String mTitle;
    boolean mAllowBack;
    boolean mAllowDrawer;

    public ActionBarStates(String title, boolean allowBack, boolean allowDrawer)
    {
        mTitle = title;
        mAllowBack = allowBack;
        mAllowDrawer = allowDrawer;
    }
}
