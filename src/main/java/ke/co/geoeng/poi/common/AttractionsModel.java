/*
 * Keeps a named list of Attractions plus the time it was last updated. size, add and the three
 * query methods lock on the list object itself. The query methods filter by type the same way:
 * null, empty or "*" matches every item. They return attraction.clone() results rather than the
 * stored references. toSortedArray also sorts, and toMap groups by city. isValid measures how old
 * updateDate is against a limit.
 */
package ke.co.geoeng.poi.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a named, synchronized collection of Attractions.
 */

public class AttractionsModel
{
    private String name;
    private List<Attraction> attractions;
    private Date updateDate;


    /**
     * Returns the stored list itself, not a copy. Callers iterating it should lock on it as the
     * methods here do.
     */
    public List<Attraction> getAttractions() {
        return attractions;
    }

    /**
     * Locking uses whatever list is current, so calls made after this one synchronize on the new
     * list, not the old one.
     */
    public void setAttractions(List<Attraction> attractions) {
        this.attractions = attractions;
    }

    public AttractionsModel(String name,Date updateDate)
    {
        this.name = name;
        this.updateDate = updateDate;
        attractions = new ArrayList<>();
    }


    /**
     * updateDate stays null here, so isValid returns false until setUpdateDate is called.
     */
    public AttractionsModel() {
        this.name = "model";
        attractions = new ArrayList<>();
    }

    public int size()
    {
        synchronized (attractions) {
            return attractions.size();
        }
    }

    public void add(Attraction attraction)
    {
        synchronized (attractions)
        {
            attractions.add(attraction);
        }
    }

    /**
     * Returns a sorted array of copies of the Attractions of the given type.
     * @param placeType the type of the Attraction, or <b><i>null</i></b>, empty or "*" to return
     *                  ALL the stored Attractions
     * @return a sorted array of Attractions
     */
    public Attraction[] toSortedArray(String placeType)
    {
        synchronized (attractions)
        {
            boolean loadAll = true;
            if(placeType != null && !placeType.isEmpty() && !placeType.equals("*"))
                loadAll = false;

            List<Attraction> copyOfAttractions = new ArrayList<>();
            for(Attraction attraction: attractions)
            {
                String type = attraction.getType();
                // When loadAll is false, placeType is non-null, so equals is safe. Matching is
                // exact and case-sensitive, and items with a null type never match a specific
                // type.
                if(loadAll || placeType.equals(type))
                    copyOfAttractions.add(attraction.clone());
            }
            // Uses Attraction's natural ordering (its compareTo). The clones are sorted, so the
            // stored list's order is untouched.
            Collections.sort(copyOfAttractions);
            return copyOfAttractions.toArray(new Attraction[0]);
        }
    }

    public List<Attraction> toList(String placeType)
    {
        synchronized (attractions)
        {
            boolean loadAll = true;
            if(placeType != null && !placeType.isEmpty() && !placeType.equals("*"))
                loadAll = false;

            List<Attraction> copyOfAttractions = new ArrayList<>();
            for(Attraction attraction: attractions)
            {
                String type = attraction.getType();
                if(loadAll || placeType.equals(type))
                    copyOfAttractions.add(attraction.clone());
            }
            return copyOfAttractions;
        }
    }

    /**
     * Groups copies of the matching Attractions by city; Attractions without a city are skipped.
     */
    public Map<String, List<Attraction>> toMap(String placeType)
    {
        synchronized (attractions) {
            boolean loadAll = true;
            if (placeType != null && !placeType.isEmpty() && !placeType.equals("*"))
                loadAll = false;

            Map<String, List<Attraction>> groupedMap = new HashMap<>();
            if(attractions != null) {
                for (Attraction attraction : attractions) {
                    String city = attraction.getCity();
                    String type = attraction.getType();
                    // For example, two matching items in city A and one in city B give {A=[2
                    // clones], B=[1 clone]}. Any item whose city is null is skipped.
                    if ((loadAll || placeType.equals(type)) && city != null) {
                        List<Attraction> list = groupedMap.get(city);
                        if (list == null) {
                            list = new ArrayList<>();
                            groupedMap.put(city, list);
                        }
                        list.add(attraction.clone());
                    }
                }
            }
            return groupedMap;
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "AttractionsModel{" +
                "attractions=" + attractions +
                ", name='" + name + '\'' +
                '}';
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public boolean isValid(Date now, long timeLimit)
    {
        if(now == null || getUpdateDate() == null)
            return false;

        // time is the age in milliseconds. A negative age, meaning updateDate is after now, is
        // invalid. The limit is exclusive: with timeLimit 300000, an age of 240000 is valid and
        // exactly 300000 is not.
        long time = now.getTime() - getUpdateDate().getTime();
        if(time < 0)
            return false;
        if(time < timeLimit)
            return true;
        return false;
    }
}
