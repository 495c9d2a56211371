/*
 * Multi-select preference that shows its choices as a five-column grid of toggle buttons instead
 * of a checklist, with an extra "other" choice whose value is "OT" added to the declared entries.
 * Opening the dialog copies the saved values into the working set mNewValues, which is shared with
 * the ButtonAdapter and edited by the check-all box and the button click handlers. The layout's
 * own save button pushes that set through onDialogClosed, the change listener and setValues, while
 * cancel drops it. mPreferenceChanged records whether any click really changed the set, so a save
 * without changes stores nothing.
 */
package ke.co.geoeng.poi.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.MultiSelectListPreference;
import android.support.annotation.ArrayRes;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.adapter.ButtonAdapter;
import ke.co.geoeng.poi.common.Utils;

public class SelectPlacesPreference extends MultiSelectListPreference {

    private static final String TAG = SelectPlacesPreference.class.getSimpleName().toString();

    /**
     * Labels and values cached once through the overridden getters, so both include the extra
     * "other" item; the long-click handler indexes mEntries with a position read from a button
     * tag.
     */
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private int mDialogLayoutResId = R.layout.places_layout;
    /**
     * Saved selection read once in the constructor; each dialog opening seeds the working set from
     * it.
     */
    private Set<String> mValues;
    /**
     * Working selection for the open dialog, handed to ButtonAdapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    private Set<String> mNewValues = new HashSet<>();
    /**
     * Goes true once any add or remove actually changes mNewValues and stays true even if later
     * clicks restore the set; only onDialogClosed resets it.
     */
    private boolean mPreferenceChanged;
    private Context mContext;
    private ButtonAdapter mAdapter;

    public SelectPlacesPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mEntries = getEntries();
        mEntryValues = getEntryValues();
        mValues = getValues();
        mAdapter = new ButtonAdapter(mContext, mEntries, mEntryValues, mNewValues);
        setDialogLayoutResource(mDialogLayoutResId);
        setDialogIcon(null);
    }

    public SelectPlacesPreference(Context context) {
        this(context, null);
    }

    public SelectPlacesPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SelectPlacesPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    @Override
    public int getDialogLayoutResource() {
        return mDialogLayoutResId;
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
    }

    @Override
    public void setEntries(@ArrayRes int entriesResId) {
        super.setEntries(entriesResId);
    }

    /**
     * Joins the superclass labels with a one-item array holding the pref_poi_other string via
     * Utils.combineArrays.
     */
    @Override
    public CharSequence[] getEntries() {
        CharSequence[] superEntries = super.getEntries();
        CharSequence[] entries = {mContext.getResources().getString(R.string.pref_poi_other)};
        return Utils.combineArrays(mContext, superEntries, entries);
    }

    @Override
    public void setEntryValues(CharSequence[] entries) {
        super.setEntryValues(entries);
    }

    @Override
    public void setEntryValues(@ArrayRes int entryValuesResId) {
        super.setEntryValues(entryValuesResId);
    }

    /**
     * Same join for values, adding "OT", the value that the click handlers and toggleButtonState
     * treat as the exclusive "other" choice.
     */
    @Override
    public CharSequence[] getEntryValues() {
        CharSequence[] superEntryValues = super.getEntryValues();
        CharSequence[] entryValues = {"OT"};
        return Utils.combineArrays(mContext, superEntryValues, entryValues);
    }

    @Override
    public void setValues(Set<String> values) {
        super.setValues(values);
    }

    @Override
    public Set<String> getValues() {
        return super.getValues();
    }

    @Override
    public int findIndexOfValue(String value) {
        return super.findIndexOfValue(value);
    }

    /**
     * Drops the stock buttons; the layout's save and cancel buttons take their place.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.select_places_title);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    /**
     * Stores only on a positive close after a real change, and only if the change listener accepts
     * it. Save calls this with true; the later dismissal makes the framework call it with false,
     * which just resets the flag.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mPreferenceChanged) {
            Set<String> newValues = mNewValues;
            if (callChangeListener(newValues)) {
                setValues(newValues);
            }
        }
        mPreferenceChanged = false;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * Resets the working set to the saved values before wiring the listeners, so edits from an
     * earlier opening never carry over.
     */
    @Override
    protected View onCreateDialogView() {
        Resources resources = mContext.getResources();
        mNewValues.clear();
        mNewValues.addAll(mValues);
        View view = super.onCreateDialogView();
        final GridView gridView = view.findViewById(R.id.grdButtons);
        final CheckBox checkAllBox = view.findViewById(R.id.checkall);
        if (mValues.containsAll(Arrays.asList(mEntryValues))) {
            checkAllBox.setChecked(true);
            checkAllBox.setText(resources.getString(R.string.uncheck_all));
        }
        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkAll = (CheckBox) v;
                boolean checked = checkAll.isChecked();
                // Checking selects every entry value, "OT" included, and ticks every visible
                // button; unchecking removes them all.
                if (checked) {
                    mNewValues.clear();
                    for (CharSequence entryValue : mEntryValues) {
                        mPreferenceChanged |= mNewValues.add(entryValue.toString());
                    }
                    toggleButtonState(gridView, true, checkAllBox, false);
                } else {
                    for (CharSequence entryValue : mEntryValues) {
                        mPreferenceChanged |= mNewValues.remove(entryValue.toString());
                    }
                    toggleButtonState(gridView, false, checkAllBox, false);
                }
            }
        });
        gridView.setNumColumns(5);
        gridView.setAdapter(mAdapter);
        mAdapter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Tags are read as "index,value"; the index picks the label to show. Returning
                // true consumes the long press, so it does not also fire a click.
                ToggleButton tButton = (ToggleButton) v;
                String tag = tButton.getTag().toString();
                int pos = Integer.parseInt(tag.split(",")[0]);
                CharSequence message = mEntries[pos];
                Toast.makeText(mContext, message.toString(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        mAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tButton = (ToggleButton) v;
                boolean checked = tButton.isChecked();
                String value = tButton.getTag().toString().split(",")[1];
                if (checked) {
                    // Checking "OT" clears every entry value and unchecks the other buttons, while
                    // ignoreOther keeps the OT button checked, before "OT" is added: {A, B}
                    // becomes {OT}. Checking another button later leaves "OT" selected.
                    if (value.equals("OT")) {
                        for (CharSequence entryValue : mEntryValues) {
                            mPreferenceChanged |= mNewValues.remove(entryValue.toString());
                        }
                        toggleButtonState(gridView, false, checkAllBox, true);
                    }
                    mPreferenceChanged |= mNewValues.add(value);
                } else {
                    mPreferenceChanged |= mNewValues.remove(value);
                }
                // Keeps the check-all box in step after every click: it is ticked only while every
                // entry value, "OT" included, is selected.
                if (mNewValues.containsAll(Arrays.asList(mEntryValues))) {
                    checkAllBox.setChecked(true);
                    checkAllBox.setText(resources.getString(R.string.uncheck_all));
                } else {
                    checkAllBox.setChecked(false);
                    checkAllBox.setText(resources.getString(R.string.check_all));
                }
            }
        });
        AppCompatButton cancelButton = view.findViewById(R.id.pincancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards edits without committing; the dismissal's onDialogClosed(false) only
                // resets the flag.
                mNewValues.clear();
                getDialog().dismiss();
            }
        });
        AppCompatButton saveButton = view.findViewById(R.id.pinok_but);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits before clearing, because the commit reads mNewValues.
                onDialogClosed(true);
                mNewValues.clear();
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        String longpress = mContext.getResources().getString(R.string.long_press_info);
        Random rnd = new Random();
        // nextInt(5) yields 0 to 4, so the long-press hint shows on about one opening in five.
        if (rnd.nextInt(5) == 3) {
            Toast.makeText(mContext, longpress, Toast.LENGTH_LONG).show();
        }
        super.onBindDialogView(view);
    }

    /**
     * Sets the check-all label and every ToggleButton child of the grid to state, touching only
     * the grid's current child views; with ignoreOther true the button tagged "OT" keeps its
     * state.
     */
    private void toggleButtonState(GridView grid, boolean state, CheckBox cBox,
                                   boolean ignoreOther) {
        Resources resources = mContext.getResources();
        if (state) {
            cBox.setText(resources.getString(R.string.uncheck_all));
        } else {
            cBox.setText(resources.getString(R.string.check_all));
        }
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = grid.getChildAt(i);
            if (child instanceof ToggleButton) {
                ToggleButton button = (ToggleButton) child;
                String tag = button.getTag().toString();
                String value = tag.split(",")[1];
                if (value.equals("OT")) {
                    if (!ignoreOther) {
                        button.setChecked(state);
                    }
                } else {
                    button.setChecked(state);
                }
            }
        }
    }
}
