/*
 * Rebuilds BleAdvertisement objects from a Parcel and allocates arrays of them, so Android can
 * unparcel that type.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class DataParcelCreator implements Parcelable.Creator {

	@Override
	public final BleAdvertisement[] newArray(int size) {
		return new BleAdvertisement[size];
	}

	@Override
	public final BleAdvertisement createFromParcel(Parcel in) {
		BleAdvertisement data = new BleAdvertisement();

		data.dataLength = in.readInt();
		// The length is read first so the buffer matches the stored array before readByteArray
		// fills it.
		data.rawData = new byte[data.dataLength];
		in.readByteArray(data.rawData);
		data.productType = in.readInt();
		data.name = in.readString();

		return data;
	}

}
