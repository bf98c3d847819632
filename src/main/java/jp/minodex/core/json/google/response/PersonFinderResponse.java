/*
 * Parcelable holder for one Pfif value, so the reply can be written to a Parcel and rebuilt from
 * one.
 */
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
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(pfif, flags);
	}

	public static final Parcelable.Creator<PersonFinderResponse> CREATOR = new Parcelable.Creator<PersonFinderResponse>() {
		@Override
		public PersonFinderResponse createFromParcel(Parcel in) {
			PersonFinderResponse response = new PersonFinderResponse();
			// Reads the Pfif with its own class loader, mirroring the single writeParcelable call;
			// values must be read in the same order they were written.
			Pfif p = in.readParcelable(Pfif.class.getClassLoader());
			response.setPfif(p);
			return response;
		}

		@Override
		public PersonFinderResponse[] newArray(int size) {
			return new PersonFinderResponse[size];
		}
	};
}
