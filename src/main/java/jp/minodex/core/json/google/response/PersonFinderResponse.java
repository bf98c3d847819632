package jp.minodex.core.json.google.response;

import android.os.Parcel;
import android.os.Parcelable;

import jp.minodex.core.json.google.component.Pfif;

public class PersonFinderResponse implements Parcelable {
	private Pfif pfif;

	public Pfif getPfif() {
		return pfif;
	}
	public void setPfif(Pfif pfif) {
		this.pfif = pfif;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * The parcel carries only the pfif field, written with the caller's flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(pfif, flags);
	}
}
