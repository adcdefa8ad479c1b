/*
 * Lists the user's saved addresses; each row shows the name, phone, detail address with the area
 * in brackets, a default checkbox, and set-default, edit and delete actions. When
 * shouldShowInScope is set, each row also shows its distance to the shop and whether it lies
 * inside the delivery scope. The actions hand the row's item back to the owning activity.
 * Set-default and a confirmed delete call the activity's methods, while edit opens the create
 * screen for a result under the activity's update request code.
 */
package com.lanlaren.wisecity.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.MyAddressCreateActivity;
import com.lanlaren.wisecity.MyAddressListActivity;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCMyAddressItem;
import com.lanlaren.wisecity.utils.Constants;

import java.util.List;

public class MyAddressListAdapter extends ArrayAdapter<WCMyAddressItem> {
	public static final String TAG = "MyAddressListAdapter";
	
	private LayoutInflater inflater;
	private MyAddressListActivity activity;
	
	// 是否显示"配送范围是否包含"标识
	public boolean shouldShowInScope;
	
	/**
	 * shouldShowInScope starts false and is read on every getView call, so after changing it the
	 * list has to be redrawn for rows to show or hide the distance line.
	 */
	public MyAddressListAdapter (MyAddressListActivity activity, List<WCMyAddressItem> noticeList) {
		super(activity, 0, noticeList);
		
		this.inflater = activity.getLayoutInflater();
		this.activity = activity;
		this.shouldShowInScope = false;
	}
	
	// UI
	class ViewHolderNoticeBoard {
		TextView tvScopeTip;
		View viewScopeUnderline;
		TextView tvName;
		TextView tvPhone;
		TextView tvAddress;
		CheckBox checkboxIsDefault;
		LinearLayout llIsDefault;
		LinearLayout llEdit;
		LinearLayout llDelete;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup mainLLContainer) {
		ViewHolderNoticeBoard viewHolder = null;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.listview_my_address_list_item, null);
			
			viewHolder = new ViewHolderNoticeBoard();
			viewHolder.tvScopeTip = (TextView) convertView.findViewById(R.id.listview_my_address_list_item_textview_scoperight);
			viewHolder.viewScopeUnderline = convertView.findViewById(R.id.listview_my_address_list_item_view_scope_underline);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.listview_my_address_list_item_textview_name);
			viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.listview_my_address_list_item_textview_phone);
			viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.listview_my_address_list_item_textview_address);
			viewHolder.checkboxIsDefault = (CheckBox) convertView.findViewById(R.id.listview_my_address_list_item_checkbox_isdefault);
			viewHolder.llIsDefault = (LinearLayout) convertView.findViewById(R.id.listview_my_address_list_item_linearlayout_isdefault);
			viewHolder.llEdit = (LinearLayout) convertView.findViewById(R.id.listview_my_address_list_item_linearlayout_edit);
			viewHolder.llDelete = (LinearLayout) convertView.findViewById(R.id.listview_my_address_list_item_linearlayout_delete);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		// 数据绑定
		final WCMyAddressItem item = getItem(position);
		
		if(shouldShowInScope) {
			viewHolder.tvScopeTip.setVisibility(View.VISIBLE);
			viewHolder.viewScopeUnderline.setVisibility(View.VISIBLE);
			
			String distanceStr = "";
			// Below 1000 the distance is shown as is in metres, e.g. 850 becomes "[距离:850米]".
			if(item.getDistanceToShop() < 1000) {
				distanceStr = "[距离:" + item.getDistanceToShop() + "米]";
			} else {
				// Larger distances become kilometres rounded to one decimal: 1234 gives 1.234,
				// Math.round(12.34) is 12, and 12 / 10 gives 1.2. A distance of 2000 gives 2.0,
				// which the check below shortens to "2公里]".
				float distanceTmp = ((float)item.getDistanceToShop()) * 1f / 1000.0f;
				distanceStr = "[距离:" + (float)Math.round(distanceTmp * 10) / 10 + "公里]";
				
				if(distanceStr.endsWith(".0公里]")) {
					distanceStr = distanceStr.replace(".0公里]", "公里]");
				}
			}
			
			
			// A positive scope flag gives green text inviting the user to choose the address;
			// otherwise the text is grey and says the address is out of range. Both append the
			// distance.
			if(item.getInDistributionScope() > 0) {
				viewHolder.tvScopeTip.setText("点击选择该地址 " + distanceStr);
				viewHolder.tvScopeTip.setTextColor(activity.getResources().getColor(R.color.status_green_color));
			} else {
				viewHolder.tvScopeTip.setText("不在配送范围 " + distanceStr);
				viewHolder.tvScopeTip.setTextColor(activity.getResources().getColor(R.color.wc_light_gray_text_color));
			}
			
		} else {
			viewHolder.tvScopeTip.setVisibility(View.GONE);
			viewHolder.viewScopeUnderline.setVisibility(View.GONE);
		}
		
		viewHolder.tvName.setText(Constants.VALID_STRING(item.getUsername()));
		viewHolder.tvPhone.setText(Constants.VALID_STRING(item.getPhone()));
		viewHolder.tvAddress.setText(Constants.VALID_STRING(item.getDetailAddress()) + 
				" [" + Constants.VALID_STRING(item.getAddress()) + "]");
		// A positive isDefault value means checked.
		viewHolder.checkboxIsDefault.setChecked(item.getIsDefault() > 0);
		
		// Listeners are replaced on every bind so that each one captures this row's item; a
		// recycled row would otherwise act on the item it showed before.
		viewHolder.llIsDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.doSetToIsAMyAddressItem(item);
			}
		});
		
		viewHolder.llEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MyAddressCreateActivity.class);
				// The item travels as an extra, which putExtra accepts only for Serializable or
				// Parcelable values. The result comes back to the activity under
				// Request_Code_MyAddress_Update.
				intent.putExtra("initialMyAddressItem", item);
				activity.startActivityForResult(intent, MyAddressListActivity.Request_Code_MyAddress_Update);
			}
		});
		
		viewHolder.llDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting asks for confirmation first: only the positive button calls
				// doDeleteAMyAddressItem, and the negative button just closes the dialog.
				new AlertDialog.Builder(activity)
				.setTitle("真的要删除该收货地址吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//删除
						activity.doDeleteAMyAddressItem(item);
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		});
		
		return convertView;
	}
}
