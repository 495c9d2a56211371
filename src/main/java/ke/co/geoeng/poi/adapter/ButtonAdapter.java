/*
 * Supplies a ToggleButton for each entry value, captioned with the on/off strings and topped with
 * an icon chosen from the entry value's code. The checked state comes from the set of selected
 * values given at construction. The three listeners set beforehand are attached to every button as
 * getView builds or rebinds it. Each button's tag packs its position, value and label, so a
 * listener can tell which entry it belongs to.
 */
package ke.co.geoeng.poi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.Set;

import ke.co.geoeng.poi.R;

/**
 * Constructs toggle buttons for the given entries
 *
 */
public class ButtonAdapter extends BaseAdapter {

    private static final String TAG = ButtonAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Labels, indexed in parallel with mEntryValues; getView reads both at the same position, so
     * this array must be at least as long as mEntryValues.
     */
    private CharSequence[] mEntries;
    /**
     * Entry values drive the count and the item; each is matched against mValues and mapped to an
     * icon.
     */
    private CharSequence[] mEntryValues;
    private View.OnClickListener mOnButtonClick;
    private View.OnLongClickListener mOnButtonLongClick;
    private CompoundButton.OnCheckedChangeListener onCheckedChange;
    /**
     * Selected entry values; may be null, in which case no button is checked.
     */
    private Set<String> mValues;

    public ButtonAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues, Set<String> values) {
        mContext = context;
        mEntries = entries;
        mEntryValues = entryValues;
        mValues = values;
    }

    /**
     * Listeners are read only inside getView, so one set after buttons exist reaches them only
     * when they are next rebound.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnButtonClick = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        mOnButtonLongClick = onLongClickListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChange = listener;
    }

    @Override
    public int getCount() {
        // The count comes from the values array, not the labels.
        return mEntryValues.length;
    }

    @Override
    public Object getItem(int position) {
        return mEntryValues[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = mContext.getResources();
        String textOn = res.getString(R.string.text_on);
        String textOff = res.getString(R.string.text_off);
        CharSequence entryValue = mEntryValues[position];
        CharSequence label = mEntries[position];
        ToggleButton btn;
        // A recycled view is assumed to be a ToggleButton created here; any other view type would
        // fail the cast.
        if (convertView == null) {
            btn = new ToggleButton(mContext);
        } else {
            btn = (ToggleButton) convertView;
        }
        // Position, value and label are joined by commas, e.g. position 3 with value "HO" gives a
        // tag starting "3,HO,".
        btn.setTag(position + "," + entryValue.toString() + "," + label.toString());
        btn.setTextOn(textOn);
        btn.setTextOff(textOff);
        // Membership is tested with the entry value, not the label. When mValues is null, nothing
        // is checked. A recycled button is unchecked when its new value is not selected.
        btn.setChecked(mValues != null && mValues.contains(entryValue));
        // getImageResource returns the blank drawable for unknown codes, so each button's top icon
        // is set, replacing whatever a recycled button showed.
        int res_id = getImageResource(entryValue.toString());
        if (res_id != -1) {
            btn.setCompoundDrawablesWithIntrinsicBounds(0, res_id, 0, 0);
        }
        btn.setLongClickable(true);
        btn.setOnClickListener(mOnButtonClick);
        btn.setOnLongClickListener(mOnButtonLongClick);
        btn.setOnCheckedChangeListener(onCheckedChange);
        return btn;
    }

    /**
     * Maps a two-letter category code to its drawable by exact, case-sensitive match; any other
     * string, including lowercase codes, yields R.drawable.blank. For example "PU" gives ic_bar
     * and "pu" gives blank.
     */
    private int getImageResource(String id){
        int resourceId;
        switch (id){
            case "RE":
                resourceId = R.drawable.ic_restaurant;
                break;
            case "FD":
                resourceId = R.drawable.ic_food;
                break;
            case "HO":
                resourceId = R.drawable.ic_hospital;
                break;
            case "SC":
                resourceId = R.drawable.ic_school;
                break;
            case "CH":
                resourceId = R.drawable.ic_church;
                break;
            case "MO":
                resourceId = R.drawable.ic_mosque;
                break;
            case "UN":
                resourceId = R.drawable.ic_degree;
                break;
            case "AP":
                resourceId = R.drawable.ic_amusement_park;
                break;
            case "PA":
                resourceId = R.drawable.ic_parking;
                break;
            case "MA":
                resourceId = R.drawable.ic_mall;
                break;
            case "EM":
                resourceId = R.drawable.ic_embassy;
                break;
            case "SG":
                resourceId = R.drawable.ic_supermarket;
                break;
            case "PU":
                resourceId = R.drawable.ic_bar;
                break;
            case "LO":
                resourceId = R.drawable.ic_accomodation;
                break;
            case "NC":
                resourceId = R.drawable.ic_night_club;
                break;
            case "GA":
                resourceId = R.drawable.ic_gas;
                break;
            case "BS":
                resourceId = R.drawable.ic_bus;
                break;
            case "RS":
                resourceId = R.drawable.ic_train;
                break;
            case "BA":
                resourceId = R.drawable.ic_bank;
                break;
            case "AT":
                resourceId = R.drawable.ic_atm;
                break;
            case "GY":
                resourceId = R.drawable.ic_fitness;
                break;
            case "HC":
                resourceId = R.drawable.ic_barbershop;
                break;
            case "SA":
                resourceId = R.drawable.ic_hair_dryer;
                break;
            case "SP":
                resourceId = R.drawable.ic_spa;
                break;
            case "TA":
                resourceId = R.drawable.ic_travel;
                break;
            case "CA":
                resourceId = R.drawable.ic_local_cafe;
                break;
            case "AI":
                resourceId = R.drawable.ic_local_airport;
                break;
            case "FI":
                resourceId = R.drawable.ic_finance;
                break;
            case "PH":
                resourceId = R.drawable.ic_pharmacy;
                break;
            case "LI":
                resourceId = R.drawable.ic_local_library;
                break;
            case "PO":
                resourceId = R.drawable.ic_police_station;
                break;
            case "OT":
                resourceId = R.drawable.ic_place;
                break;
            default:
                resourceId = R.drawable.blank;
                break;
        }
        return resourceId;
    }
}
