/*
 * Carries one nullable name string through a Parcel: writeToParcel writes it and CREATOR reads it
 * back in the same order, so a round trip gives an item equal by name.
 */
package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named item that travels as a Parcel.
 */
public class ParcelableItem implements Parcelable {

    public static final Creator<ParcelableItem> CREATOR = new Creator<ParcelableItem>() {
        @Override
        public ParcelableItem createFromParcel(Parcel source) {
            // Reads exactly the one string that writeToParcel wrote; any added field must be
            // written and read in the same order.
            return new ParcelableItem(source.readString());
        }

        @Override
        public ParcelableItem[] newArray(int size) {
            return new ParcelableItem[size];
        }
    };

    public final String name;

    public ParcelableItem(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals lets two items whose names are both null compare equal.
        return other instanceof ParcelableItem && java.util.Objects.equals(name, ((ParcelableItem) other).name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }
}
