package com.syvivia.mobile.android.QwickPAY;

import com.syvivia.mobile.android.pos.ContactInfo;

/**
 * Told when the contact form is saved.
 */
public interface AddContactAdapter
{
    void onContactSaved(ContactInfo contactInfo);
}
