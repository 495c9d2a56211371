package ke.co.geoeng.poi.common;

/**
 * One review of a place, as read from the Places details response.
 */
public class Review {
    /** The review's index in the place's reviews array. */
    private int id;
    private String placeId;
    private String author;
    private String authorUrl;
    private String photoUrl;
    private String language;
    /** -1 when the review has no rating. */
    private float rating = -1f;
    private String description;
    /** Human-readable age of the review, e.g. "a month ago". */
    private String relativeTime;
    /** Seconds since the epoch. */
    private long time;

    public Review() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRelativeTime() {
        return relativeTime;
    }

    public void setRelativeTime(String relativeTime) {
        this.relativeTime = relativeTime;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
