/*
 * Callback contract that hands an array of string responses to an implementer.
 */
package ke.co.geoeng.poi.listener;

public interface TaskListener {

    void taskUpdated(String[] responses);
}
