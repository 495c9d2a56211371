/*
 * Holds an image's attribution text and Uri, and can be copied with clone or passed between
 * Android components as a Parcelable.
 */
package ke.co.geoeng.poi.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageHolder implements Cloneable, Parcelable {
    private String attribution;
    private Uri imageUri;

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public ImageHolder() {

    }

    // Parcelling part
    private ImageHolder(Parcel in) {
        // Reads the fields in the order writeToParcel writes them, attribution first and then the
        // Uri text; a null Uri was written as a null string and comes back as null.
        this.attribution = in.readString();
        String uriString = in.readString();
        this.imageUri = uriString == null ? null : Uri.parse(uriString);
    }

    @Override
    public int describeContents() {
        // Returning 0 says the parcel carries no file descriptors.
        return 0;
    }


    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.attribution);
        out.writeString(this.imageUri == null ? null : this.imageUri.toString());
    }

    /**
     * Android uses this static CREATOR to rebuild ImageHolder objects, one at a time or as arrays,
     * from a Parcel.
     */
    public static final Parcelable.Creator<ImageHolder> CREATOR = new Parcelable.Creator<ImageHolder>() {

        public ImageHolder createFromParcel(Parcel in) {
            return new ImageHolder(in);
        }

        public ImageHolder[] newArray(int size) {
            return new ImageHolder[size];
        }
    };

    @Override
    public ImageHolder clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the same String and Uri
            // objects; the class implements Cloneable, so the catch is not reached.
            return (ImageHolder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
