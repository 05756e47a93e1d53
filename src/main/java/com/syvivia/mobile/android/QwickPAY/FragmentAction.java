/*
 * Pairs a fragment with a name and an ActionType that tells how the fragment is to be shown (Add,
 * Replace, Popup or New). Values are set once in the constructor and exposed only through getters.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Fragment;

public class FragmentAction
{
    private String      mName;
    private Fragment    mFragment;
    private ActionType mActionType;
    public FragmentAction(String name, Fragment fragment, ActionType actionType)
    {
        mName   = "";
        mFragment = null;
        mActionType  = ActionType.Add;

        mName   = name;
        mFragment = fragment;
        mActionType  = actionType;
    }

    public String getName()
    {
        return mName;
    }

    public Fragment getFragment()
    {
        return mFragment;
    }

    public ActionType getActionType()
    {
        return mActionType;
    }


    public enum ActionType
    {
        Add             ,
        Replace         ,
        Popup           ,
        New             ,
    }

}
