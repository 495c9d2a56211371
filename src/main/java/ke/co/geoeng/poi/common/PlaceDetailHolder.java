package ke.co.geoeng.poi.common;

import java.util.List;

/**
 * The open status and the reviews of a place, as fetched from the Places details.
 */
public class PlaceDetailHolder {
    /** "true", "false" or "unknown"; null when the details could not be read. */
    private String open;
    /** Null when the details had no reviews or could not be read. */
    private List<Review> reviews;

    public PlaceDetailHolder() {
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }
}
