// Part of the Google Play services client stand-in (no counterpart by this name in the real
// library): the list behind the Places buffers. release() empties it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class StandInDataBuffer<T> implements Iterable<T>, Releasable {

    private List<T> items;

    StandInDataBuffer(List<T> items) {
        this.items = items == null ? Collections.<T>emptyList() : new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public void release() {
        items = Collections.emptyList();
    }
}
