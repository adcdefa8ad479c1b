/*
 * Declares a list adapter that also supplies header views, a header count and the item count under
 * each header.
 */
package com.lanlaren.wisecity.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    int getNumHeaders();

    int getCountForHeader(int header);

}
