/*
 * Adapts a caller-owned list of ChoosePictureItem to grid cells, reusing cell views and decoding
 * each item's target file into its ImageView at reduced size. The list is held by reference, so
 * after the caller changes it the adapter must be told through notifyDataSetChanged.
 */
package com.lanlaren.wisecity.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanlaren.wisecity.R;

import java.util.List;

/**
 * Grid of the pictures chosen on a create screen, each shown from its local file.
 */
public class ChoosePictureAdapter extends BaseAdapter {

	private Context context;
	private List<ChoosePictureItem> items;

	public ChoosePictureAdapter(Context context, List<ChoosePictureItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ChoosePictureItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The cell is inflated against the parent but not attached to it, as adapter views
			// must be.
			convertView = LayoutInflater.from(context).inflate(R.layout.deal_create_module_choosephoto_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.deal_create_choosephoto_module_imageview_item);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 decodes a quarter of the width and height. A 4000×3000 photo comes out
		// near 1000×750, a sixteenth of the pixels.
		options.inSampleSize = 4;
		// The file is decoded again on every getView call. If it cannot be decoded, decodeFile
		// returns null and the cell shows no image.
		imageView.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getTargetPath(), options));
		return convertView;
	}
}
