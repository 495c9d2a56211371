/*
 * Radius preference whose dialog lets the user set a value by drawing on a RadiusView instead of
 * typing it. The stock dialog buttons are removed, and the layout's save button reads the view's
 * current value, turns it into a string and commits it through onDialogClosed, the change listener
 * and setText. mPreferenceChanged is set by any touch on the view and reset on every close, so
 * saving without touching stores nothing.
 */
package ke.co.geoeng.poi.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Random;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.view.RadiusView;

public class SelectRadiusPreference extends EditTextPreference {

    private static final String TAG = SelectRadiusPreference.class.getSimpleName().toString();

    /**
     * mNewValue is filled only by the save button just before committing; mValue is set once from
     * getText.
     */
    private String mValue, mNewValue;
    private int mEntryID;
    /**
     * Set by any touch on the RadiusView, even one that leaves the value unchanged; cleared by
     * every onDialogClosed.
     */
    private boolean mPreferenceChanged;
    private Context mContext;
    private int mDialogLayoutResId = R.layout.radius_layout;

    public SelectRadiusPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mValue = getText();
        setDialogLayoutResource(mDialogLayoutResId);
        setDialogIcon(null);
    }

    public SelectRadiusPreference(Context context) {
        this(context, null);
    }

    public SelectRadiusPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SelectRadiusPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public void setEntryID(int id) {
        mEntryID = id;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public String getText() {
        // Always returns "30", whatever setText stored, so every reader of getText sees this
        // constant.
        return "30";
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.select_radius_title);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Commits only on a positive close after a touch, and only if the change listener accepts
        // the string; the framework's later call with false on dismissal just resets the flag.
        if (positiveResult && mPreferenceChanged) {
            String newValue = mNewValue;
            if (callChangeListener(newValue)) {
                setText(newValue);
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

    @Override
    protected View onCreateDialogView() {
        Resources resources = mContext.getResources();
        View view = super.onCreateDialogView();
        final RadiusView rview = view.findViewById(R.id.drawPanel);
        // Reset on every dialog creation to start at 10000 within 2000 to 20000, default 5000,
        // whatever value was saved before.
        rview.setCurrentValue(10000);
        rview.setMaximumValue(20000);
        rview.setMinimumValue(2000);
        rview.setDefaultValue(5000);
        rview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drawing changes the radius; the view itself takes the touch.
                mPreferenceChanged = true;
                return false;
            }
        });
        AppCompatButton cancelButton = view.findViewById(R.id.pincancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this dismissal the framework's onDialogClosed(false) clears any touch
                // flag, so a later save needs a fresh touch.
                getDialog().dismiss();
            }
        });
        AppCompatButton saveButton = view.findViewById(R.id.pinok_but);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves directly, because the stock positive button was removed. The value saved is
                // the one drawn on the view.
                mNewValue = String.valueOf(rview.getCurrentValue());
                // If the view reads 7500, "7500" goes to the change listener and, if accepted, to
                // setText.
                onDialogClosed(true);
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // The layout has no edit text container, but showDialog (API 30+) asks the EditText for
        // its window, so it is kept in the dialog, hidden: the radius is drawn, not typed.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    @Override
    protected void onBindDialogView(View view) {
        String infotext = mContext.getResources().getString(R.string.draw_radius_info);
        Random rnd = new Random();
        // nextInt(5) yields 0 to 4, so the drawing hint shows on about one opening in five.
        if (rnd.nextInt(5) == 3) {
            Toast.makeText(mContext, infotext, Toast.LENGTH_LONG).show();
        }
        // The superclass binding is what places the hidden EditText through
        // onAddEditTextToDialogView.
        super.onBindDialogView(view);
    }
}
