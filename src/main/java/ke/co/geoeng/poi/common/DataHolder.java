/*
 * Carries a string array and a map of attraction results keyed by string; only the map decides
 * whether the holder counts as valid.
 */
package ke.co.geoeng.poi.common;

import java.util.Map;

public class DataHolder {
    private String[] dataArray;
    private Map<String, Attraction> mapResults;


    public DataHolder() {
    }

    public String[] getDataArray() {
        return dataArray;
    }

    public void setDataArray(String[] dataArray) {
        this.dataArray = dataArray;
    }

    public Map<String, Attraction> getMapResults() {
        return mapResults;
    }

    public void setMapResults(Map<String, Attraction> mapResults) {
        this.mapResults = mapResults;
    }

    /**
     * Returns true only for a non-null map with at least one entry; a null or empty map gives
     * false, whatever dataArray holds.
     */
    public boolean isValid() {
        if (this.mapResults == null) return false;
        return !(mapResults.size() < 1);
    }
}
