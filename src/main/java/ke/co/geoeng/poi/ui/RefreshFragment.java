/*
 * Shows a progress screen with search controls while places are refreshed, and keeps the user's
 * choices readable by the hosting activity. A place-type spinner is filled with display titles
 * whose positions match the code list mPoiValues, so a chosen position becomes a code that is kept
 * in a field and also stored through Utils; the open-now checkbox is mirrored into a field in the
 * same way. The host pushes progress arrays into updatePrg and reads the keyword, type and
 * checkbox state through the getters. The hosting context must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package ke.co.geoeng.poi.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Utils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RefreshFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RefreshFragment#createInstance} factory method to
 * create an instance of this fragment.
 */
public class RefreshFragment extends Fragment {
    private static final String TAG = "RefreshFragment";

    /**
     * Place-type codes indexed by spinner position; built from "OT" and the configured values,
     * matching the title list built in onCreateView.
     */
    private  String[] mPoiValues;
    /**
     * Localized word shown between the current count and the total in the progress text.
     */
    private String mOf;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView mDoubleTapText;
    private EditText mSearchText;
    private Spinner mPlaceType;
    private CheckBox mIsOpenCheck;
    /**
     * Last checkbox state, still readable after the checkbox itself is released.
     */
    private boolean mIsOpen;
    /**
     * Code of the selected place type; null until the spinner reports a selection, and null again
     * if it reports none.
     */
    private String mSelectedType;

    private OnFragmentInteractionListener mListener;

    public RefreshFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the type to preselect through the arguments bundle, which is kept when the system
     * recreates the fragment; onCreateView looks it up in mPoiValues.
     */
    public static RefreshFragment createInstance(String selectedType) {
        RefreshFragment fragment = new RefreshFragment();
        Bundle args = new Bundle();
        args.putString("initial_type", selectedType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] allValues = {"OT"};
        String[] valuesOfPoi = getResources().getStringArray(R.array.pref_poi_values);
        mOf = getResources().getString(R.string.progress_of);

        // Combined the same way as the spinner titles in onCreateView, so the codes and titles
        // line up by position.
        mPoiValues = Utils.combineArrays(getContext(), allValues, valuesOfPoi);

        Bundle args = getArguments();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the code list and the progress word only if they are still null, from the same
        // sources onCreate uses.
        if(mPoiValues == null){
            String[] allValues = {"OT"};
            String[] valuesOfPoi = getResources().getStringArray(R.array.pref_poi_values);

            mPoiValues = Utils.combineArrays(getContext(), allValues, valuesOfPoi);
        }
        if(mOf == null){
            mOf = getResources().getString(R.string.progress_of);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refresh, container, false);
        mProgressText = (TextView) view.findViewById(R.id.progressText);

        // The stored radius and sync frequency are turned into strings and mapped to their display
        // titles; the refreshing text takes the sync title first and the radius title second.
        String searchStr = Utils.getmSearchRadius(getContext())+"";
        String searchRd = selectionTitle(searchStr, R.array.pref_search_values, R.array.pref_search_titles);

        String syncStr = Utils.getmSyncFrequencyStr(getContext())+"";
        String sync = selectionTitle(syncStr, R.array.pref_sync_freq_values, R.array.pref_sync_freq_titles);

        String refreshStr = getResources().getString(R.string.refreshing);
        refreshStr = String.format(refreshStr, sync, searchRd);

        mProgressText.setText(refreshStr);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mDoubleTapText = (TextView) view.findViewById(R.id.doubleTapText);
        mSearchText = (EditText) view.findViewById(R.id.searchText);

        mPlaceType = (Spinner) view.findViewById(R.id.searchType);
        String[] valuesOfPoi = getResources().getStringArray(R.array.pref_poi_titles);
        String[] allValues = {getResources().getString(R.string.pref_poi_other)};
        // Built from the "other" title plus the titles array, mirroring how mPoiValues is built,
        // so a spinner position also indexes the code list.
        String[] poi = Utils.combineArrays(getContext(), allValues, valuesOfPoi);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_text, poi);
        mPlaceType.setAdapter(adapter);

        Bundle args = getArguments();
        if(args != null){
            String selectedType = args.getString("initial_type");
            if(selectedType != null && !TextUtils.isEmpty(selectedType)){
                // Example: an initial type at index 4 of mPoiValues selects item 4; a type not in
                // the list gives -1 and falls back to the first item.
                int index = Arrays.asList(mPoiValues).indexOf(selectedType);
                mPlaceType.setSelection((index < 0) ? 0 : index);
            }
        }

        mPlaceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the position into its code, keeps it for getmSearchType and also stores it
                // through Utils.
                String selectedType = mPoiValues[position];
                mSelectedType = selectedType;
                Utils.storeSelectedType(getContext(), selectedType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedType = null;
            }
        });
        mIsOpenCheck = (CheckBox) view.findViewById(R.id.isOpen);
        mIsOpenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // The state is copied to a field so it can still be read after the view references
                // are cleared. A tap and the state restored after recreation both reach it.
                mIsOpen = isChecked;
            }
        });
        return view;
    }

    /**
     * Forwards progress to the host only while attached, since mListener is null before onAttach
     * and after onDetach.
     */
    public void onButtonPressed(String[] progress) {
        if (mListener != null) {
            mListener.updateProgress(progress);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that doesn't implement the listener makes attaching throw, so the host
        // contract fails at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Expects prg as a message, a "progress,total,done" string and a coordinate text, and writes
     * to the view fields, so the view must exist. Example: {"Fetching", "3,10,0", c} sets the bar
     * to 3 and shows "Fetching : 3 <mOf> 10"; {"Fetching", "0,10,1", c} sets the bar maximum to 9
     * and resets it to 0.
     */
    public void updatePrg(String[] prg){
        try{
            String msg = prg[0];
            String progNos = prg[1];
            String coordinates = prg[2];

            String[] prgs = progNos.split(",");
            String progress = prgs[0];
            String total = prgs[1];
            String done = prgs[2];

            // All three numbers are parsed before any view is changed, so a non-numeric part is
            // only logged and the screen stays as it was.
            int totalNo = Integer.parseInt(total);
            int progNo = Integer.parseInt(progress);
            int isDone = Integer.parseInt(done);

            if(totalNo > 0) {

                if(isDone == 1) {
                    mProgressBar.setMax(totalNo - 1);
                    mProgressBar.setProgress(0);
                } else{
                    mProgressBar.setProgress(progNo);
                }
                // With a total of 1 only the message is shown without a count; a total of 0 or
                // less leaves the bar untouched and shows just the message.
                if(totalNo > 1) {
                    mProgressText.setText(msg + " : " + progress + " " + mOf + " " + total);
                }
                else{
                    mProgressText.setText(msg);
                }
            }
            else{
                mProgressText.setText(msg);
            }

            // The coordinate text is replaced whenever parsing succeeded, whatever the total.
            mDoubleTapText.setText(coordinates);
        }catch (NumberFormatException ex){
            Log.e(TAG, ex.getMessage());
        }
    }
    /**
     * Returns the typed keyword, or null when the view is gone or the field is empty, so callers
     * need only a single null check.
     */
    public String getmKeywordText() {
        if(mSearchText == null){
            return  null;
        }

        String subject = mSearchText.getText() == null?null:mSearchText.getText().toString();

        if(TextUtils.isEmpty(subject)){
            return null;
        }

        return subject;
    }
    /**
     * Reads the mirrored field, so it still answers after the view is destroyed.
     */
    public boolean getmIsOpenSelected() {
        return mIsOpen;
    }
    public String getmSearchType() {
        return mSelectedType;
    }

    /**
     * Drops the view references so the fragment doesn't hold on to the old view hierarchy;
     * afterwards getmKeywordText returns null while the type and checkbox getters keep their last
     * values.
     */
    @Override
    public void onDestroyView() {
        mProgressText = null;
        mProgressBar = null;
        mSearchText = null;
        mPlaceType = null;
        mDoubleTapText = null;
        mIsOpenCheck =null;
        super.onDestroyView();
    }
    /**
     * Implemented by the hosting activity to receive the progress arrays passed to
     * onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void updateProgress(String[] prg);
    }

    /**
     * Finds the stored value in the values array and returns the title at the same index, or "" if
     * the value is absent; e.g. a value at index 2 of the values yields the title at index 2.
     */
    private String  selectionTitle(String selection, int selectionValuesId, int selectionTitlesId){
        String selected = "";

        List<String> selectionValues = Arrays.asList(getResources().getStringArray(selectionValuesId));

        String[] selectionTitles = getResources().getStringArray(selectionTitlesId);

        int selectionIndex = selectionValues.indexOf(selection);

        selected = (selectionIndex < 0) ? "" :selectionTitles[selectionIndex];

        return selected;
    }
}
