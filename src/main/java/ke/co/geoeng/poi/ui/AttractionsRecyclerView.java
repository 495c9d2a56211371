/*
 * A RecyclerView that hides itself and shows a separate empty view whenever its adapter holds zero
 * items. An observer moves with each adapter given to setAdapter and re-checks the count on every
 * full onChanged notification. setAdapter also checks once right away, but setEmptyView does not,
 * so the empty view should be set before the adapter.
 */
package ke.co.geoeng.poi.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class AttractionsRecyclerView extends RecyclerView {

    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }
    };
    private View mEmptyView;

    public AttractionsRecyclerView(Context context) {
        super(context);
    }

    public AttractionsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttractionsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is taken off the old adapter, so a replaced adapter can no longer toggle
        // these views.
        if (getAdapter() != null)
            getAdapter().unregisterAdapterDataObserver(mDataObserver);
        if (adapter != null)
            adapter.registerAdapterDataObserver(mDataObserver);

        super.setAdapter(adapter);

        updateEmptyView();
    }

    private void updateEmptyView() {
        // Without an empty view or an adapter, visibility is left untouched.
        if (mEmptyView != null && getAdapter() != null) {
            final boolean show = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            setVisibility(show ? View.GONE : View.VISIBLE);

        }
    }
}
