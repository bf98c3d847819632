/*
 * Empty Parcelable base type used as the content bound for JCCResponse. It writes and reads
 * nothing, so a plain instance round-trips as an empty object. A subclass that carries data has to
 * supply its own Parcel handling, or that data is lost.
 */
package jp.minodex.jcc.net;

import android.os.Parcel;
import android.os.Parcelable;

public class JCCResponseContent implements Parcelable
{
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public JCCResponseContent createFromParcel(Parcel source)
        {
            return new JCCResponseContent(source);
        }

        @Override
        public JCCResponseContent[] newArray(int size)
        {
            return new JCCResponseContent[size];
        }
    };

    /**
     * Reads nothing, matching writeToParcel, which writes nothing.
     */
    private JCCResponseContent(Parcel parcel)
    {
    }

    public JCCResponseContent()
    {
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
