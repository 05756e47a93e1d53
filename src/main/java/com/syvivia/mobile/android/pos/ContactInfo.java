/*
 * Mutable contact record; every field starts as an empty string and not null.
 */
package com.syvivia.mobile.android.pos;

public class ContactInfo {
    public String FirstName = "";
    public String MiddleName = "";
    public String LastName = "";
    public String Address1 = "";
    public String Address2 = "";
    public String City = "";
    public String State = "";
    public String Zip = "";
    public String Phone = "";
    public String Email = "";
    public String getName() {
        String name = "";
        // With no first name only LastName is used and MiddleName is ignored. Trim removes a
        // trailing space, so First "Ann" and Last "" give "Ann".
        if (FirstName.isEmpty() ) {
            name = LastName;
        } else {
            name = 	!MiddleName.isEmpty() ? FirstName + " " + MiddleName + " " + LastName :  FirstName + " " + LastName;
        }
        return name.trim();
    }
}
