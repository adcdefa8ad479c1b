/*
 * Renders shop members with a name, a role label and a rounded avatar, and wires each row's delete
 * and phone controls. Avatars load asynchronously through the shared ImageLoader, and the avatar
 * view's tag holds the URL of the current binding so late results can be spotted. Delete leaves
 * the list alone: after confirmation it broadcasts the member id for a receiver to act on. The
 * phone control opens the dialer.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCShopMemberItem;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ShopManageEmployeeAdapter extends
		ArrayAdapter<WCShopMemberItem> {
	public static final String TAG = "ShopManageEmployeeAdapter";
	private LayoutInflater inflater;
	private Context context;
	/**
	 * getInstance() returns the library's single process-wide loader, which must have been given a
	 * configuration before displayImage is called.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	public ShopManageEmployeeAdapter(Activity activity, List<WCShopMemberItem> noticeList) {
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();
		context = activity;
		
		// Built once and shared by every row: loads start at once, the view is cleared first so a
		// recycled row never flashes the previous avatar, downloads are cached on disk, and
		// RGB_565 uses half the memory per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(30.0F))) // 圆角
				.build();
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderShopManageEmployee viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.listview_shop_manage_employee,
					null);

			viewHolder = new ViewHolderShopManageEmployee();
			viewHolder.llDelete = (LinearLayout) convertView
					.findViewById(R.id.listview_shop_manage_employee_ll_delete);
			viewHolder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.listview_shop_manage_employee_iv_user_avatar);
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_shop_manage_employee_tv_name);
			viewHolder.tvSubTitle = (TextView) convertView
					.findViewById(R.id.listview_shop_manage_employee_tv_content);
			viewHolder.llTel = (LinearLayout) convertView
					.findViewById(R.id.listview_shop_manage_employee_ll_tel);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderShopManageEmployee) convertView.getTag();
		}

		final WCShopMemberItem shopMemberItem = getItem(position);
		viewHolder.tvTitle.setText(shopMemberItem.getName());
		// kind 3 is the shop owner
		if (shopMemberItem.getKind() == 3){
			// A member without a user still gets its role prefix, followed by an empty string
			// instead of a username.
			viewHolder.tvSubTitle.setText("[老板] " + (shopMemberItem.getUser() != null ? shopMemberItem.getUser().getUsername() : ""));
		}else{
			viewHolder.tvSubTitle.setText("[员工] " + (shopMemberItem.getUser() != null ? shopMemberItem.getUser().getUsername() : ""));
		}
		
		if (shopMemberItem != null && shopMemberItem.getUser() != null &&
				shopMemberItem.getUser().getAvatar() != null && shopMemberItem.getUser().getAvatar().length() > 0){
			// The URL is stored as the tag before the load starts so the completion callback can
			// compare against it; a later bind of this recycled row overwrites it.
			viewHolder.ivAvatar.setTag(shopMemberItem.getUser().getAvatar());
			final ViewHolderShopManageEmployee employee = viewHolder;
			imageLoader.displayImage(shopMemberItem.getUser().getAvatar(), viewHolder.ivAvatar, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
	
						}
	
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
	
						}
	
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// A finished load whose URL no longer matches the tag belongs to an
							// earlier binding of this row, so the avatar is hidden.
							if (!imageUri.equals(employee.ivAvatar.getTag())) {
								employee.ivAvatar.setVisibility(View.INVISIBLE);
							} else {
								employee.ivAvatar.setVisibility(View.VISIBLE);
							}
						}
					});
		}else{
			// An empty tag makes any load still in flight for this view fail the comparison on
			// completion, so the avatar stays hidden rather than showing another member's image.
			viewHolder.ivAvatar.setTag("");
			viewHolder.ivAvatar.setVisibility(View.INVISIBLE);
		}
		
		// Listeners are replaced on every bind, because a recycled row would otherwise keep one
		// that captured the previous member.
		viewHolder.llDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setTitle("确定要删除该店员吗？")
				.setMessage(null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the getIdd() value is sent, under toDeleteMemberId; a receiver
						// registered for this action must carry out the removal and refresh the
						// list.
						Intent intent = new Intent();
						intent.setAction("kBroadcast_ShopManageEmployee_DeleteMember");
						intent.putExtra("toDeleteMemberId", shopMemberItem.getIdd());
						context.sendBroadcast(intent);
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		
		viewHolder.llTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// ACTION_DIAL only opens the dialer with the number filled in; it needs no call
				// permission, and the user still places the call.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:"+shopMemberItem.getPhone()));
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	class ViewHolderShopManageEmployee {
		LinearLayout llDelete;
		ImageView ivAvatar;
		TextView tvTitle;
		TextView tvSubTitle;
		LinearLayout llTel;
	}
}
