/*
 * Holds a record with a string id, a numeric id, two names, a status and an optional map position,
 * and moves it between Android components as a Parcelable. Identity rests only on id: equality,
 * hash code and natural ordering all compare that string, so id must be set before any of them are
 * used. Instances are filled through setters after creation. writeToParcel and the parcel
 * constructor must handle fields in the same order, because a Parcel is read back in sequence with
 * no field names.
 */
package ke.co.geoeng.poi.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Objects;

public class KEData implements Comparable<KEData>, Cloneable, Parcelable {
    private String id;
    private long longId;
    private String googleName;
    private String iebcName;
    private String status;
    /**
     * Optional; when null, it is written to the parcel as a null array rather than as coordinates.
     */
    private LatLng location;

    private KEData() {
    }

    public long getLongId() {
        return longId;
    }

    public void setLongId(long longId) {
        this.longId = longId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGoogleName() {
        return googleName;
    }

    public void setGoogleName(String googleName) {
        this.googleName = googleName;
    }

    public String getIebcName() {
        return iebcName;
    }

    public void setIebcName(String iebcName) {
        this.iebcName = iebcName;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(KEData.class)
                .add("id", id)
                .add("googleName", googleName)
                .toString();
    }

    @Override
    public int compareTo(KEData another) {
        // Uses the natural String order of id, and throws if either id is null.
        return this.id.compareTo(another.id);
    }

    @Override
    public KEData clone() {
        try {
            // This is a shallow copy: each field is copied by reference, so the clone shares the
            // same String and LatLng objects. Because the class implements Cloneable, the catch
            // path is not expected to run.
            return (KEData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KEData keData = (KEData) o;

        return id.equals(keData.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeLong(longId);
        parcel.writeString(googleName);
        parcel.writeString(iebcName);
        parcel.writeString(status);
        if (location != null) {
            parcel.writeDoubleArray(new double[]{location.latitude, location.longitude});
        } else {
            parcel.writeDoubleArray(null);
        }

    }

    /**
     * Lets Android rebuild KEData objects, and arrays of them, from a Parcel.
     */
    public static final Creator<KEData> CREATOR = new Creator<KEData>() {
        public KEData createFromParcel(Parcel in) {
            return new KEData(in);
        }

        public KEData[] newArray(int size) {
            return new KEData[size];
        }
    };

    private KEData(Parcel in) {
        this.id = in.readString();
        this.longId = in.readLong();
        this.googleName = in.readString();
        this.iebcName = in.readString();
        this.status = in.readString();
        // A null array is written when there is no location
        final double[] coordinates = in.createDoubleArray();
        // Index 0 is latitude and index 1 is longitude, matching the array built in writeToParcel.
        this.location = coordinates != null ? new LatLng(coordinates[0], coordinates[1]) : null;
    }
}
