/*
 * Callback whose single method is handed an array of String keys.
 */
package ke.co.geoeng.poi.common;

public interface UpdateListener {
    void fireUpdated(final String[] keys);
}
