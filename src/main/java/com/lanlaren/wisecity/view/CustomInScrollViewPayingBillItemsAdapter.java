/*
 * Binds a list of WCItemItem entries to rows that show a title, a quantity and a line total. It
 * can also append an entry to the backing list and, as an inflated row, straight into a
 * CustomInScrollViewListView. The adapter keeps the caller's list reference, so getCount and
 * getItem reflect that list, and add relies on getView to build the row it inserts.
 */
package com.lanlaren.wisecity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

public class CustomInScrollViewPayingBillItemsAdapter extends ArrayAdapter<WCItemItem> {

	private LayoutInflater layoutInflater = null;

	Context context;

	List<WCItemItem> guestbookList;

	WCItemItem singleGuestbook;

	/**
	 * These hold the views of the most recently bound row only, because each getView call
	 * overwrites them.
	 */
	private TextView tvTitle;
	private TextView tvBuyCount;
	private TextView tvPrice;

	private CustomInScrollViewListView layoutListView;

	public CustomInScrollViewPayingBillItemsAdapter(Context context,
			List<WCItemItem> datas,
			CustomInScrollViewListView guestbookListView) {
		super(context, 0, datas);
		this.context = context;
		this.guestbookList = datas;

		layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutListView = guestbookListView;

	}

	@Override
	public void add(WCItemItem guestbook) {
		if (guestbookList != null) {
			guestbookList.add(guestbook);
			// The entry was just appended, so getCount() - 1 is its index; the row is built with
			// no recycled view and added to the list view at that same index.
			View view = getView(getCount() - 1, null, null);
			layoutListView.addView(view, getCount() - 1);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return guestbookList.size();
	}

	@Override
	public WCItemItem getItem(int position) {
		return guestbookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = null;
		if (position >= 0 && position <= guestbookList.size()) {

			singleGuestbook = getItem(position);

			// A recycled row is reused when one is given; otherwise the row layout is inflated
			// without attaching it to a parent.
			if (convertView == null) {
				view = layoutInflater.inflate(
						R.layout.listview_paying_bill_items, null);
			}else {
				view = convertView;
			}

			tvTitle = (TextView) view
					.findViewById(R.id.listview_paying_bill_items_textview_title);
			tvBuyCount = (TextView) view
					.findViewById(R.id.listview_paying_bill_items_textview_buy_count);
			tvPrice = (TextView) view
					.findViewById(R.id.listview_paying_bill_items_textview_price);
			tvTitle.setText(Constants.VALID_STRING(singleGuestbook.getTitle()));
			// A buy count of 3 shows as x3, and the price column shows count times unit price,
			// formatted by GlobalUtils after a yuan sign.
			tvBuyCount.setText("x"+singleGuestbook.getBuyCount());
			tvPrice.setText("¥ "+GlobalUtils.getShownTextWithOrderItemPrice(singleGuestbook.getBuyCount() * singleGuestbook.getPrice()));
		}
		return view;
	}
}
