package ke.co.geoeng.poi.common;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A favourite place, as kept in the favourites table and used for its geofence. Two favourites
 * are equal when they have the same place id.
 */
public class Favourite implements Parcelable {
    /** Row id of the favourite in the favourites table, 0 when not read from it. */
    private long _id;
    private String id;
    private String name;
    private String type;
    private LatLng location;
    /** Row id of the place this favourite belongs to in the places table. */
    private long parentId;
    /** 1 when the favourite is being added, 2 when it is being removed. */
    private int mode;

    public Favourite(String id, String name, String type, LatLng location, long parentId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.location = location;
        this.parentId = parentId;
    }

    public Favourite(long _id, String id, String name, String type, LatLng location) {
        this._id = _id;
        this.id = id;
        this.name = name;
        this.type = type;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public LatLng getLocation() {
        return location;
    }

    public long getParentId() {
        return parentId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Reads every row of a GooglePlacesCP.FAV_URI query. A null cursor gives an empty list.
     */
    public static List<Favourite> favouritesFromCursor(Cursor cursor) {
        List<Favourite> favourites = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst())
            return favourites;
        do {
            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
            favourites.add(new Favourite(_id, id, name, type, new LatLng(lat, lng)));
        } while (cursor.moveToNext());
        return favourites;
    }

    /**
     * Reads the place ids of every row of a GooglePlacesCP.FAV_URI query. A null cursor gives an
     * empty list.
     */
    public static List<String> favouriteIdsFromCursor(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst())
            return ids;
        int idIndex = cursor.getColumnIndex("id");
        do {
            ids.add(cursor.getString(idIndex));
        } while (cursor.moveToNext());
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Favourite)) return false;
        Favourite other = (Favourite) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    // Parcelling part
    private Favourite(Parcel in) {
        _id = in.readLong();
        id = in.readString();
        name = in.readString();
        type = in.readString();
        if (in.readInt() == 1) {
            double latitude = in.readDouble();
            double longitude = in.readDouble();
            location = new LatLng(latitude, longitude);
        }
        parentId = in.readLong();
        mode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeString(id);
        out.writeString(name);
        out.writeString(type);
        if (location == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeDouble(location.latitude);
            out.writeDouble(location.longitude);
        }
        out.writeLong(parentId);
        out.writeInt(mode);
    }

    public static final Parcelable.Creator<Favourite> CREATOR = new Parcelable.Creator<Favourite>() {

        public Favourite createFromParcel(Parcel in) {
            return new Favourite(in);
        }

        public Favourite[] newArray(int size) {
            return new Favourite[size];
        }
    };
}
