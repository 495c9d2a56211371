/*
 * Callback contract that receives any number of untyped values when a change is reported.
 */
package ke.co.geoeng.poi.listener;

public interface VariableChangeListener {

    void onVariableChanged(Object... params);
}
