/*
 * Binds each Review in the supplied list to a detail_row layout showing author, description, a
 * formatted rating with a matching rating bar, and relative time. Row views are recycled, with
 * their looked-up child views cached in a holder kept in the view tag.
 */
package ke.co.geoeng.poi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Review;

/**
 * Adapter for the reviews list view
 *
 */
public class ReviewAdapter extends ArrayAdapter<Review> {
    private final Context mContext;
    /**
     * The same list handed to the ArrayAdapter superclass; getView reads rows from this reference
     * rather than through getItem.
     */
    private final List<Review> mValues;

    public ReviewAdapter(Context context, List<Review> values) {
        super(context, R.layout.detail_row, values);
        this.mContext = context;
        this.mValues = values;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View rowView = contentView;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.detail_row, parent, false);
            // cache view fields
            ViewHolder holder = new ViewHolder();
            holder.nameText = (TextView) rowView.findViewById(R.id.nameText);
            holder.ratingBar = (RatingBar) rowView.findViewById(R.id.ratingbar);
            holder.descText = (TextView) rowView.findViewById(R.id.descText);
            holder.ratingText = (TextView) rowView.findViewById(R.id.ratingText);
            holder.timeText = (TextView) rowView.findViewById(R.id.timeText);
            rowView.setTag(holder);
        }

        // Every row reaching here carries a holder: new rows get one above, and recycled rows kept
        // theirs.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The format string comes from resources, so its placeholder must accept the type
        // getRating returns or String.format throws.
        String ratingText = String.format(mContext.getResources().getString(R.string.rating_temp), mValues.get(position).getRating());

        // fill data
        holder.ratingText.setText(ratingText);
        holder.nameText.setText(mValues.get(position).getAuthor());
        holder.descText.setText(mValues.get(position).getDescription());
        holder.ratingBar.setRating(mValues.get(position).getRating());
        holder.timeText.setText(mValues.get(position).getRelativeTime());

        return rowView;
    }

    /**
     * Holds the row's child views so recycled rows skip findViewById; one is created per inflated
     * row.
     */
    private static class ViewHolder {
        TextView ratingText;
        TextView nameText;
        RatingBar ratingBar;
        TextView descText;
        TextView timeText;
    }
}
