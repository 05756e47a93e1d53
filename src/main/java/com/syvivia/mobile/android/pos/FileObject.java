/*
 * Carries a file's bytes and name through a ksoap2 SOAP call by exposing them as two indexed
 * properties. Index 0 is the byte array, typed as base64, and index 1 is the name string. The
 * serializer reads values through getProperty and types through getPropertyInfo, and fills a new
 * object through setProperty. The indexes in all three switches and the count of 2 must therefore
 * stay in step.
 */
package com.syvivia.mobile.android.pos;

import android.util.Base64;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;

public class FileObject implements KvmSerializable
{
    public byte[] FileBytes;
    public String FileName;

    public FileObject(){}

    public FileObject( byte[] fileBytes, String fileName, String fileFormat)
    {
        FileBytes = fileBytes;
        FileName = fileName;
    }

    @Override
    public Object getProperty( int i )
    {
        switch( i )
        {
            case 0:
            {
                return FileBytes;
            }
            case 1:
            {
                return FileName;
            }
            default:
            {
                return null;
            }
        }
    }

    @Override
    public void getPropertyInfo( int i, Hashtable hashtable, PropertyInfo propertyInfo )
    {
        switch( i )
        {
            case 0:
            {
                propertyInfo.type = MarshalBase64.BYTE_ARRAY_CLASS;
                propertyInfo.name = "FileBytes";
                break;
            }
            case 1:
            {
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "FileName";
                break;
            }
        }
    }
    @Override
    public void setProperty( int i, Object o )
    {
        switch( i )
        {
            case 0:
            {
                // Incoming bytes arrive as base64 text and are decoded with flag 0
                // (Base64.DEFAULT). A null value throws NullPointerException at toString.
                FileBytes = Base64.decode(o.toString(), 0 );
                break;
            }
            case 1:
            {
                FileName = o.toString();
                break;
            }
        }
    }
    @Override
    public int getPropertyCount()
    {
        return 2;
    }
}
