package com.lanlaren.wisecity.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * <p>Implement getHeaderId to give each item's header a stable id.</p>
 *
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter{

    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Positions that return the same id fall under one header, so the id for a position must stay
     * stable.
     */
    long getHeaderId(int position);
}
