/*
 * Parcelable creator for LBMain that rebuilds one from a parcel or makes a typed array of the
 * given size.
 */
package com.galtenor.open;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		return new LBMain(parcel);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new LBMain[size];
	}
}
