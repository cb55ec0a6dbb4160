/*
 * Parses a raw Bluetooth advertisement payload into typed fields and carries the result through
 * Android's Parcel. parseRawData splits the bytes into length-prefixed records. It accepts the
 * payload only when its type 3 record exactly equals one of two stored byte tables. For an
 * accepted payload it splits a 10-byte type 0xFF record into an 8-byte deviceAddress and 2
 * modelBytes. hasExtraData and getModelType then read that 8-byte address.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class BleAdvertisement implements Parcelable {
    /**
     * After a 10-byte record this holds the split 8-byte address; when the record has any other
     * length it holds the record as received.
     */
    public byte[] deviceAddress;
    public byte[] identifier;
    private static final byte[] signaturePrefixLong;
    private static final byte[] signaturePrefixShort;
    public static final Parcelable.Creator<BleAdvertisement> CREATOR;

    int dataLength;
    public String name;
    public byte[] modelBytes;
    public int productType;
    public long timestamp;
    byte[] rawData;
    public byte[] localNameBytes;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Only parseRawData sets rawData, so it must run before this object is written. A reader
        // must take an int, the byte array, an int and a string, in this order.
        parcel.writeInt(this.rawData.length);
        parcel.writeByteArray(this.rawData);
        parcel.writeInt(this.productType);
        parcel.writeString(this.name);
    }

    private boolean hasValidSignature() {
        int length = this.identifier.length;
        int i;
        // Only lengths 16 and 4 can match, and every byte must equal the stored table of that
        // length; any other length returns false.
        if (length == 16) {
            for(i = 0; i < length; ++i) {
                if (this.identifier[i] != signaturePrefixLong[i]) {
                    return false;
                }
            }

            return true;
        } else {
            if (length == 4) {
                for(i = 0; i < length; ++i) {
                    if (this.identifier[i] != signaturePrefixShort[i]) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final void parseRawData(byte[] data) {
        this.dataLength = data.length;
        this.rawData = data;
        byte[] raw = this.rawData;
        Map<Byte, byte[]> fields = new HashMap();
        int offset = 0;

        // Each field is laid out as [length][type][payload]; stop on a zero length or truncated data
        while(offset < raw.length) {
            int fieldLength = raw[offset] & 0xFF;
            if (fieldLength == 0 || offset + 1 >= raw.length) {
                break;
            }

            byte fieldType = raw[offset + 1];
            // A length of 1 covers just the type byte, so the record has no payload and is stored
            // as null.
            if (fieldLength == 1) {
                fields.put(fieldType, null);
                offset += 2;
                continue;
            }

            // end is the index of the record's last byte, and the record is kept only when that
            // index lies inside the array. Example: at offset 0 the bytes 03 09 41 42 give end 3,
            // a 2-byte payload from index 2, and the next record starts at 4.
            int end = offset + fieldLength;
            if (end >= raw.length) {
                break;
            }

            --fieldLength;
            byte[] value = new byte[fieldLength];
            System.arraycopy(raw, offset + 2, value, 0, fieldLength);
            fields.put(fieldType, value);
            offset = end + 1;
        }

        this.identifier = fields.get((byte)3);
        if (this.identifier == null) {
            return;
        }

        // A failed signature leaves identifier null, the same as a missing record. Neither early
        // return touches localNameBytes, deviceAddress or modelBytes, so they keep the values from
        // any earlier parse.
        if (!this.hasValidSignature()) {
            this.identifier = null;
            return;
        }

        this.localNameBytes = fields.get((byte)9);
        this.deviceAddress = fields.get((byte)-1);
        byte[] manufacturerData = this.deviceAddress;
        // Bytes 0-1 and 4-9 form the address and bytes 2-3 form the model. For example, a0 a1 m0
        // m1 b0..b5 gives the address a0 a1 b0..b5.
        if (manufacturerData != null && manufacturerData.length == 10) {
            this.modelBytes = new byte[2];
            byte[] address = new byte[8];
            address[0] = manufacturerData[0];
            address[1] = manufacturerData[1];
            this.modelBytes[0] = manufacturerData[2];
            this.modelBytes[1] = manufacturerData[3];
            address[2] = manufacturerData[4];
            address[3] = manufacturerData[5];
            address[4] = manufacturerData[6];
            address[5] = manufacturerData[7];
            address[6] = manufacturerData[8];
            address[7] = manufacturerData[9];
            this.deviceAddress = address;
        } else {
            this.modelBytes = null;
        }
    }

    public final boolean hasExtraData() {
        byte[] address = this.deviceAddress;
        if (address == null) {
            return false;
        } else if (address.length != 8) {
            return false;
        } else {
            // Bytes 0 and 1 are not checked; any nonzero byte at indexes 2 to 7 returns true.
            for(int i = 2; i < 8; ++i) {
                if (this.deviceAddress[i] != 0) {
                    return true;
                }
            }

            return false;
        }
    }

    public final int getModelType() {
        byte[] address = this.deviceAddress;
        if (address == null) {
            return 0;
        } else if (address.length != 8) {
            return 0;
        } else {
            // Returns 2 when the second address byte is 0xFE (-2 as a signed byte) and 1 for any
            // other value. A result of 0 means there is no 8-byte address.
            return address[1] == -2 ? 2 : 1;
        }
    }

    static {
        CREATOR = new DataParcelCreator();
        signaturePrefixLong = new byte[]{78, 123, -35, 110, 88, -108, 71, -80, -52, 75, 121, 80, 1, 0, 6, -23};
        signaturePrefixShort = new byte[]{-79, -2, -25, -2};
    }
}
