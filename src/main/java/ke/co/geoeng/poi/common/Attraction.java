/*
 * Attraction holds one place and moves it between three forms: a cursor row, a Java object and a
 * Parcel. fromMatrixCursor reads a row of a places query through small helpers that fall back to a
 * default when a column is missing, null or not numeric, then splits the comma-joined type and
 * image columns into lists. compareTo sorts places by distance and then by name, and clone gives a
 * copy whose lists and dates are separate from the original. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order. Both use flags so that a null location,
 * type list or date survives the round trip.
 */
package ke.co.geoeng.poi.common;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A place of interest, as stored by the places provider, found through the Places APIs or read
 * from the attractions fusion table.
 */
public class Attraction implements Cloneable, Comparable<Attraction>, Parcelable {
    private String id;
    private long longId;
    private String name;
    private String description;
    private String longDescription;
    private String address;
    private String attributions;
    private String telephone;
    // -1 stands for an unknown price level or rating, as the Places API reports them.
    private int priceLevel = -1;
    private float rating = -1f;
    private LatLng location;
    private String website;
    private List<Integer> placeTypes;
    private int imageFetchStatus;
    private String city;
    private String source;
    private Date dateAdd;
    private Date dateEdit;
    private String type;
    private Date startEffective;
    private Date endEffective;
    /**
     * Starts empty and stays non-null, because setImages replaces null with an empty list and the
     * Parcel constructor goes through setImages. clone relies on this when it copies the list
     * without a null check.
     */
    private List<ImageHolder> images = new ArrayList<>();
    private List<Uri> videoUrls;
    private boolean favourite;
    /**
     * Because 0 also stands for an unknown distance, compareTo sorts places without a distance
     * before every place that has one.
     */
    private double distance;
    private double azimuth;
    private String discDesc;

    public Attraction() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The row id of the place in the places table, 0 when the place is not stored.
     */
    public long getLongId() {
        return longId;
    }

    public void setLongId(long longId) {
        this.longId = longId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAttributions() {
        return attributions;
    }

    public void setAttributions(String attributions) {
        this.attributions = attributions;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * The numeric place types (see Utils.typesFromGoogleTypes); may be null for a place that was
     * not read from the provider.
     */
    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }

    public void setPlaceTypes(List<Integer> placeTypes) {
        this.placeTypes = placeTypes;
    }

    /**
     * 1 to fetch, 2 fetching, 3 fetched, 4 failed, 5 no photos.
     */
    public int getImageFetchStatus() {
        return imageFetchStatus;
    }

    public void setImageFetchStatus(int imageFetchStatus) {
        this.imageFetchStatus = imageFetchStatus;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Date getDateAdd() {
        return dateAdd;
    }

    public void setDateAdd(Date dateAdd) {
        this.dateAdd = dateAdd;
    }

    public Date getDateEdit() {
        return dateEdit;
    }

    public void setDateEdit(Date dateEdit) {
        this.dateEdit = dateEdit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getStartEffective() {
        return startEffective;
    }

    public void setStartEffective(Date startEffective) {
        this.startEffective = startEffective;
    }

    public Date getEndEffective() {
        return endEffective;
    }

    public void setEndEffective(Date endEffective) {
        this.endEffective = endEffective;
    }

    /**
     * Never null: callers read the size straight away, so a place without images holds an empty
     * list.
     */
    public List<ImageHolder> getImages() {
        return images;
    }

    /**
     * A null list is kept as an empty list.
     */
    public void setImages(List<ImageHolder> images) {
        this.images = images == null ? new ArrayList<ImageHolder>() : images;
    }

    public List<Uri> getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(List<Uri> videoUrls) {
        this.videoUrls = videoUrls;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Distance in metres from the stored location, 0 when unknown.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Angle from planar north to the place, as computed by the places provider.
     */
    public double getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public String getDiscDesc() {
        return discDesc;
    }

    public void setDiscDesc(String discDesc) {
        this.discDesc = discDesc;
    }

    /**
     * Reads the row at position from a places query of GooglePlacesCP (PLACES_URI or
     * PLACES_ID_URI). dist and az_computed are read only when the query had a location, and the
     * comma-joined type_val and image_val give the place types and images.
     * @return the place, or null when the cursor is null or has no such row
     */
    public static Attraction fromMatrixCursor(Cursor cursor, int position) {
        // A closed cursor also gives null, so callers can pass a cursor that has already been
        // released.
        if (cursor == null || cursor.isClosed())
            return null;
        // moveToPosition returns false for any position outside 0 to count minus 1, for example
        // -1, or 5 on a five-row cursor.
        if (!cursor.moveToPosition(position))
            return null;

        Attraction attraction = new Attraction();
        // Every column is read through the helpers below. A column left out of the query's
        // projection has index -1, so it leaves the field at its default instead of throwing, and
        // one reader serves queries with different projections.
        attraction.setLongId(getLong(cursor, "_id", 0));
        attraction.setId(getString(cursor, "id"));
        attraction.setName(getString(cursor, "name"));
        attraction.setDescription(getString(cursor, "desc"));
        attraction.setLongDescription(getString(cursor, "longdesc"));
        attraction.setAddress(getString(cursor, "address"));
        attraction.setAttributions(getString(cursor, "attributions"));
        attraction.setTelephone(getString(cursor, "telephone"));
        attraction.setWebsite(getString(cursor, "website"));
        attraction.setCity(getString(cursor, "city"));
        attraction.setSource(getString(cursor, "source"));
        attraction.setType(getString(cursor, "type"));
        // The -1 default matches the field's own value for an unknown rating, so a null rating
        // column and a missing one read the same.
        attraction.setRating((float) getDouble(cursor, "rating", -1));
        attraction.setPriceLevel((int) getLong(cursor, "pricelevel", -1));
        attraction.setImageFetchStatus((int) getLong(cursor, "image_fetch", 0));
        // Only a stored 1 counts as a favourite; 0, null or any other number reads as false.
        attraction.setFavourite(getLong(cursor, "favourite", 0) == 1);
        attraction.setDateAdd(Utils.dateFromSQLString(getString(cursor, "dateadded")));
        attraction.setDateEdit(Utils.dateFromSQLString(getString(cursor, "dateedited")));
        attraction.setStartEffective(Utils.dateFromSQLString(getString(cursor, "starteffective")));
        attraction.setEndEffective(Utils.dateFromSQLString(getString(cursor, "endeffective")));

        int latIndex = cursor.getColumnIndex("latitude");
        int lngIndex = cursor.getColumnIndex("longitude");
        // The location is set only when both columns exist and hold values; otherwise it stays
        // null, and writeToParcel then writes its 0 flag.
        if (latIndex != -1 && lngIndex != -1 && !cursor.isNull(latIndex) && !cursor.isNull(lngIndex))
            attraction.setLocation(new LatLng(cursor.getDouble(latIndex), cursor.getDouble(lngIndex)));

        // Both fall back to 0 when the query had no location, because then the columns are absent.
        attraction.setDistance(getDouble(cursor, "dist", 0));
        attraction.setAzimuth(getDouble(cursor, "az_computed", 0));

        List<Integer> placeTypes = new ArrayList<>();
        // For example, type_val "1,34,x" splits into "1", "34" and "x". The last part fails to
        // parse and is dropped, giving [1, 34].
        for (String typeVal : split(getString(cursor, "type_val"))) {
            try {
                placeTypes.add(Integer.parseInt(typeVal));
            } catch (NumberFormatException e) {
                // A type that is not a number is skipped.
            }
        }
        // Always a list here, possibly empty, so a place read from a cursor never has null place
        // types.
        attraction.setPlaceTypes(placeTypes);

        List<ImageHolder> images = new ArrayList<>();
        // Each part becomes one ImageHolder with only its URI set; "a,b" gives two holders.
        for (String imageVal : split(getString(cursor, "image_val"))) {
            ImageHolder holder = new ImageHolder();
            holder.setImageUri(Uri.parse(imageVal));
            images.add(holder);
        }
        attraction.setImages(images);

        return attraction;
    }

    /**
     * Reads dist from the first row of a places query.
     * @return the distance in metres, or 0 when the cursor is null, empty or has no distance
     */
    public static double distFromCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed())
            return 0;
        // moveToFirst returns false on an empty cursor and also moves the cursor, so callers
        // reading rows afterwards start from the first one.
        if (!cursor.moveToFirst())
            return 0;
        return getDouble(cursor, "dist", 0);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // isNull is checked first so that a SQL NULL comes back as Java null rather than being
        // passed to getString.
        if (index == -1 || cursor.isNull(index))
            return null;
        return cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index == -1 || cursor.isNull(index))
            return defaultValue;
        // Cursors that parse a stored string, such as MatrixCursor, throw NumberFormatException
        // for a non-numeric value; that case also returns the default.
        try {
            return cursor.getLong(index);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static double getDouble(Cursor cursor, String column, double defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index == -1 || cursor.isNull(index))
            return defaultValue;
        try {
            return cursor.getDouble(index);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Splits a GROUP_CONCAT value on commas; null or empty gives no parts.
     */
    private static List<String> split(String joined) {
        List<String> parts = new ArrayList<>();
        if (joined == null)
            return parts;
        // Empty and blank parts are dropped after trimming, so "a,,b " gives [a, b] and "" gives
        // no parts.
        for (String part : joined.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty())
                parts.add(trimmed);
        }
        return parts;
    }

    /**
     * Nearest first; places at the same distance (or all without one) are ordered by name.
     */
    @Override
    public int compareTo(Attraction another) {
        // For example, 120 against 80 gives a positive result, so the place 80 metres away sorts
        // first.
        int byDistance = Double.compare(distance, another.distance);
        if (byDistance != 0)
            return byDistance;
        // A place without a name sorts after every named place at the same distance; two unnamed
        // places compare equal.
        if (name == null)
            return another.name == null ? 0 : 1;
        if (another.name == null)
            return -1;
        // The comparison ignores case, so "museum" and "Museum" at the same distance compare as 0.
        return name.compareToIgnoreCase(another.name);
    }

    /**
     * The lists and dates are copied, so the copy can be changed without touching this place.
     */
    @Override
    public Attraction clone() {
        try {
            // super.clone copies fields one to one. The strings, the LatLng and the ImageHolder
            // and Uri elements stay shared with the original; only the lists and the Date objects
            // below are new.
            Attraction copy = (Attraction) super.clone();
            copy.placeTypes = placeTypes == null ? null : new ArrayList<>(placeTypes);
            copy.images = new ArrayList<>(images);
            copy.videoUrls = videoUrls == null ? null : new ArrayList<>(videoUrls);
            copy.dateAdd = dateAdd == null ? null : (Date) dateAdd.clone();
            copy.dateEdit = dateEdit == null ? null : (Date) dateEdit.clone();
            copy.startEffective = startEffective == null ? null : (Date) startEffective.clone();
            copy.endEffective = endEffective == null ? null : (Date) endEffective.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Only the id and the name are included, which is enough to tell places apart in logs.
        return "Attraction{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    // Parcelling part
    private Attraction(Parcel in) {
        // Reads come in exactly the order writeToParcel writes. A field added to one method must
        // be added at the same point in the other, or every later read gets the wrong bytes.
        id = in.readString();
        longId = in.readLong();
        name = in.readString();
        description = in.readString();
        longDescription = in.readString();
        address = in.readString();
        attributions = in.readString();
        telephone = in.readString();
        priceLevel = in.readInt();
        rating = in.readFloat();
        // Flag 1 means two doubles follow, latitude first; flag 0 means no location was written.
        if (in.readInt() == 1) {
            double latitude = in.readDouble();
            double longitude = in.readDouble();
            location = new LatLng(latitude, longitude);
        }
        website = in.readString();
        // A count of -1 restores a null list and 0 an empty one. A null element, which was written
        // as -1, comes back as -1 rather than null.
        int typesCount = in.readInt();
        if (typesCount >= 0) {
            placeTypes = new ArrayList<>(typesCount);
            for (int i = 0; i < typesCount; i++)
                placeTypes.add(in.readInt());
        }
        imageFetchStatus = in.readInt();
        city = in.readString();
        source = in.readString();
        dateAdd = readDate(in);
        dateEdit = readDate(in);
        type = in.readString();
        startEffective = readDate(in);
        endEffective = readDate(in);
        // setImages turns a null list back into an empty one, keeping images non-null after
        // unparcelling.
        setImages(in.createTypedArrayList(ImageHolder.CREATOR));
        // Parcel writes a null list with a marker that createTypedArrayList reads back as null, so
        // null video URLs round-trip as null.
        videoUrls = in.createTypedArrayList(Uri.CREATOR);
        favourite = in.readInt() == 1;
        distance = in.readDouble();
        azimuth = in.readDouble();
        discDesc = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeLong(longId);
        out.writeString(name);
        out.writeString(description);
        out.writeString(longDescription);
        out.writeString(address);
        out.writeString(attributions);
        out.writeString(telephone);
        out.writeInt(priceLevel);
        out.writeFloat(rating);
        // The 0 or 1 flag is needed because a LatLng cannot be written as null; readInt in the
        // constructor checks it.
        if (location == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeDouble(location.latitude);
            out.writeDouble(location.longitude);
        }
        out.writeString(website);
        // -1 marks a null list of types.
        if (placeTypes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(placeTypes.size());
            // A null element is written as -1 so that the element count stays the same as the size
            // just written.
            for (Integer placeType : placeTypes)
                out.writeInt(placeType == null ? -1 : placeType);
        }
        out.writeInt(imageFetchStatus);
        out.writeString(city);
        out.writeString(source);
        writeDate(out, dateAdd);
        writeDate(out, dateEdit);
        out.writeString(type);
        writeDate(out, startEffective);
        writeDate(out, endEffective);
        // Written with writeTypedList so that the constructor can read them with
        // createTypedArrayList and the same CREATORs.
        out.writeTypedList(images);
        out.writeTypedList(videoUrls);
        out.writeInt(favourite ? 1 : 0);
        out.writeDouble(distance);
        out.writeDouble(azimuth);
        out.writeString(discDesc);
    }

    /**
     * A null date writes only 0; a date writes 1 and then its milliseconds from getTime, so every
     * date costs one int plus an optional long.
     */
    private static void writeDate(Parcel out, Date date) {
        out.writeInt(date == null ? 0 : 1);
        if (date != null)
            out.writeLong(date.getTime());
    }

    /**
     * Reads the flag first; only when it is not 0 does a long follow, mirroring writeDate.
     */
    private static Date readDate(Parcel in) {
        if (in.readInt() == 0)
            return null;
        return new Date(in.readLong());
    }

    /**
     * Parcel uses this to rebuild places and arrays of places, passing each parcel to the private
     * constructor above.
     */
    public static final Parcelable.Creator<Attraction> CREATOR = new Parcelable.Creator<Attraction>() {

        public Attraction createFromParcel(Parcel in) {
            return new Attraction(in);
        }

        public Attraction[] newArray(int size) {
            return new Attraction[size];
        }
    };
}
