/*
 * Lets the user create and publish a classified listing of one of four kinds (dealKind 1, 2, 3 or
 * 5), with a sub-type in curCreateType. Both values come from the launching intent and decide the
 * layout, theme colour, screen title and which input fields are wired. On submit,
 * doCheckBeforeHttp builds a Bundle: shared photo names, then a per-kind validator, then address,
 * coordinates, contact person and phone. After a confirm dialog, doHttpCreate posts it through the
 * bound HttpConnectionService and MCreateCallBack handles the reply. Photos are taken or picked,
 * compressed and uploaded through the same service. Pickers hand back their result through
 * GlobalUtils singleton fields that the dismiss listeners read.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ChoosePictureAdapter;
import com.lanlaren.wisecity.adapter.ChoosePictureItem;
import com.lanlaren.wisecity.model.item.WCDealCarpoolItemParser;
import com.lanlaren.wisecity.model.item.WCDealHouseItemParser;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobItemParser;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItemParser;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.ImageCompress;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.PickSingle;
import com.lanlaren.wisecity.view.PickYMDHMDateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for every tappable view it wires, and onClick dispatches by
 * view id. Text fields that are never bound for the current sub-type stay null.
 */
public class DealCreateActivity extends Activity implements View.OnClickListener {
	
	public final String TAG = "DealCreateActivity";
	/**
	 * Set true at the end of onCreate and consumed by the first onResume, so the service binding
	 * starts once the screen is built; later resumes skip it.
	 */
	private boolean isInitial = false;
	
	/**
	 * A non-null value means bindService was requested. It is cleared in onDestroy so the unbind
	 * happens only once.
	 */
	private MConnService mConnService;
	/**
	 * Filled only when onServiceConnected runs, which is asynchronous. Until then it is null, and
	 * both the create and upload paths show a retry toast instead of sending.
	 */
	private HttpConnectionService mService;
	/**
	 * A single progress dialog is shared by create and upload; showPd dismisses any existing one
	 * before showing a new one.
	 */
	private ProgressDialog pd;
	
	/**
	 * Chosen in onCreate from dealKind, then used as the photo-picker background and passed to the
	 * map picker.
	 */
	private int currentThemeColor;
	
	/**
	 * 1 = 二手物品跳蚤市场<br />
	 * 2 = 房产交易<br />
	 * 3 = 招聘创业<br />
	 * 5 = 拼车
	 */
	private int dealKind;
	/**
	 * Sub-type from the intent. 0 is the supply side for every kind; house trading also treats 2
	 * (sell) as supply, while 1 and 3 are demand.
	 */
	private int curCreateType;
	
	// 二手物品相关
	private int indexUsedGoodsSupplyPriceType = -1;
	
	/**
	 * Bound only when the layout has a title module, so it stays null for carpool.
	 */
	private EditText etTitle;
	private EditText etAddress;
	private EditText etDesc;
	private EditText etPerson;
	private EditText etPhone;
	
	/**
	 * These four are bound only by initialWidgetsDealUsedGoodsSupply and read only on the supply
	 * path of the used-goods validator.
	 */
	private EditText usedgoodsSupplyEditTextPrice;
	private EditText usedgoodsSupplyEditTextPriceType;
	private EditText usedgoodsSupplyEditTextKind;
	private EditText usedgoodsSupplyEditTextNewOldPercent;
	
	// 房产交易相关
	private EditText houseSupplyEditTextPrice;
	/**
	 * Bound by initialWidgetsDealHouseSupply, so they exist only for curCreateType 0 or 2.
	 */
	private EditText houseSupplyEditTextHouseArea;
	
	// 招聘创业相关
	private EditText jobSupplyEditTextCompany;
	/**
	 * The job supply fields are bound only for curCreateType 0 and are read only inside the
	 * validator's isSupply branch.
	 */
	private EditText jobSupplyEditTextSalary;
	private EditText jobSupplyEditTextTotalNumber;
	private EditText jobSupplyEditTextJobAddress;
	private EditText jobSupplyEditTextEducation;
	private EditText jobSupplyEditTextExperience;
	
	// 拼车相关
	private String carpoolStartTimeString;
	/**
	 * Shows the DateUtil-formatted time, while carpoolStartTimeString keeps the raw "yyyy-MM-dd
	 * HH:mm:ss" value that is validated and sent.
	 */
	private EditText carpoolEditTextStartTime;
	private EditText carpoolEditTextStartTimeMessage;
	private EditText carpoolEditTextStartPlace;
	private EditText carpoolEditTextEndPlace;
	private EditText carpoolEditTextSeatNumber;
	private EditText carpoolEditTextPrice;
	private EditText carpoolEditTextCarmodel;
	
	/**
	 * Set by getAllWidgets: true for supply sub-types of kinds 1 to 3, false for demand sub-types
	 * and carpool. It gates both binding etAddress and the address and coordinate checks.
	 */
	private boolean hasModuleAddress;
	
	/**
	 * Its selected state mirrors whether a usable coordinate has been picked on the map.
	 */
	private ImageView ivAddressTip;
	/**
	 * Zero means no location. Any latitude whose absolute value is below 0.01 is treated as unset;
	 * this is checked both on map return and on submit.
	 */
	private double latitude = 0, longitude = 0;
	
	// Shop create select lat-long from map
	private static final int Request_Code_Shop_Create_Map_Select_LatLong = 1000;
	private static final int Request_Code_Shop_Create_Map_Select_LatLong_Carpool_StartPlace = 2001;
	private static final int Request_Code_Shop_Create_Map_Select_LatLong_Carpool_EndPlace = 2002;
	
	// picker for single
	private PickSingle mPickUsedGoodsSupplyPriceType;
	private PickSingle mPickUsedGoodsSupplyKind;
	private PickSingle mPickUsedGoodsSupplyNewOldPercent;
	/**
	 * Picker indices are -1 until the user confirms a choice. A chosen index i is sent to the
	 * server as i + 1.
	 */
	private int indexUsedGoodsSupplyKind = -1;
	private int indexUsedGoodsSupplyNewOldPercent = -1;
	
	/**
	 * Recreated on each open of the start-time picker; its result comes back through
	 * GlobalUtils.strDateTimeTmpForChoose.
	 */
	private PickYMDHMDateTime mPickYMDHMDateTime;
	
	private PickSingle mPickCarpoolSeatNumber;
	/**
	 * Index 0 to 5 matches seat options "1" to "6"; -1 means no choice yet.
	 */
	private int indexCarpoolSeatNumber = -1;
	
	// choose photo compress and upload relate
	public static final int INTENT_REQUEST_CODE_CAMERA = 0;// Activity Request Code
	/**
	 * The camera (0) and album (2) codes must stay distinct from each other and from the map
	 * request code 1000, because onActivityResult switches on them.
	 */
	public static final int INTENT_REQUEST_CODE_ALBUM = 2;// Activity Request Code
	/**
	 * Points to an empty MediaStore row inserted before the camera launches. The camera writes
	 * there, and the result handler queries this row for the file path.
	 */
	private Uri photoUri;
	/**
	 * Written by operateAfterChoosePhoto and read by both doUploadImage and MUploadImageCallBack,
	 * which stores it as the local path of the new entry.
	 */
	private String targetPath; // Save target file path after compress
	/**
	 * Created only when the photo module is enabled, so it is null for other sub-types;
	 * generateAllChoosePhotoUrls tolerates that.
	 */
	private List<ChoosePictureItem> choosePhotoImageItems;
	private GridView choosePhotoGridView;
	private ChoosePictureAdapter choosePhotoAdapter;
	
	/**
	 * Sends a broadcast with action kBroadcast_CreateDealSuccess so listening screens learn of the
	 * new deal, then closes this screen. Every success branch of MCreateCallBack ends here.
	 */
	private void finishAfterCreateDealSuccess() {
		
		Intent intent = new Intent();
		intent.setAction("kBroadcast_CreateDealSuccess");
		sendBroadcast(intent);
		finish();
	}
	
	/**
	 * Does nothing if a binding was already requested. BIND_AUTO_CREATE starts the service if
	 * needed; mService is filled later by MConnService.
	 */
	private void setCurrentConnService() {
		
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this,HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}
	
	/**
	 * Handles the create reply. With state 0 and no data it toasts and finishes. Data holding
	 * baseinfo shows a share hint, opens the detail screen and finishes. Other data is shown as
	 * text and the screen finishes on confirm. State 1001 shows the failure and keeps the form for
	 * editing. Anything else asks for a retry.
	 */
	private class MCreateCallBack extends HttpAcceptCallBack {
		
		@Override
		public void onAcceptData(String jsonStrResult) {
			
			// Dismissed first so that every branch below, including the JSON failure, leaves no
			// spinner behind.
			showPd(false, null);
			try {

				// A null result falls through to the final retry toast, because both state checks
				// require a non-null object.
				JSONObject jsonObj = JSONUtils.isValidate(DealCreateActivity.this,jsonStrResult);
				
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					
					if(jsonObj.isNull("data")) {
						// 正常
						WCApplication.showToast("发布成功");
						finishAfterCreateDealSuccess();
					} else {
						// 强制显示提示
						
						final JSONObject jsonData = jsonObj.getJSONObject("data"); 
						
						if (jsonData != null && !jsonData.isNull("baseinfo")) {
							
							final JSONObject jsonObjectBaseinfo = jsonData.getJSONObject("baseinfo");
							// getString throws if tipMsg is absent; the outer catch then shows the
							// retry toast and no dialog appears.
							String tipMsg = jsonData.getString("tipMsg");
							new AlertDialog.Builder(DealCreateActivity.this)
							.setTitle("请点击右下角“分享”按钮")
							.setMessage(tipMsg + "(^_^)分享给好友吧！")
							.setNegativeButton("确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														
														WCDealItem dealItem = null;
														
														// The parser matches dealKind. For an unknown kind,
														// dealItem stays null and is passed to the detail
														// screen as it is.
														switch (dealKind) {
														case 1: // 二手物品跳蚤市场
															dealItem = WCDealUsedGoodsItemParser.parseItem(jsonObjectBaseinfo);
															break;
														case 2: // 房产交易
															dealItem = WCDealHouseItemParser.parseItem(jsonObjectBaseinfo);
															break;
														case 3: // 招聘创业
															dealItem = WCDealJobItemParser.parseItem(jsonObjectBaseinfo);
															break;
														case 5: // 拼车
															dealItem = WCDealCarpoolItemParser.parseItem(jsonObjectBaseinfo);
															break;
														default:
															break;
														}
														
														// 发布成功后，直接跳转到详情界面
														Intent intent = new Intent(
																DealCreateActivity.this,
																DealDetailActivity.class);
														intent.putExtra("dealItem",
																dealItem);
														intent.putExtra(
																"dealKind",
																dealKind);
														intent.putExtra(
																"fromFavorite",
																false);
														intent.putExtra(
																"fromMyPublish",
																false);
														startActivity(intent);
													} catch (JSONException e) {
													}
													// Runs even if parsing threw, because the deal
													// already exists on the server at this point.
													finishAfterCreateDealSuccess();
												}
											}).show();
						} else {
							// Data without baseinfo is displayed as text; getString returns the
							// string form of the data value.
							new AlertDialog.Builder(DealCreateActivity.this)
							.setTitle("温馨提示")
							.setMessage(jsonObj.getString("data"))
							.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finishAfterCreateDealSuccess();
												}
							}).show();
						}
					}
				}  else if(jsonObj != null && jsonObj.getInt("state") == 1001) {

					// For state 1001 the activity stays open, so the user can correct the form and
					// submit again.
					if(jsonObj.isNull("data")) {
						WCApplication.showToast("发布失败");
					} else {
						new AlertDialog.Builder(DealCreateActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
						.setNegativeButton("确定",null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	};
	
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the service returns its MBinder from onBind, which holds for a
			// service in the same process.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, sends take the retry branch until mService is set again.
			mService = null;
		}
	}
	
	/**
	 * Validates fields in screen order and stops at the first failure, showing a toast and then
	 * focusing the field or reopening its picker. Values go into params as they pass, but the
	 * Bundle is rebuilt on every submit, so a partial fill is discarded.
	 */
	private boolean doCheckBeforeHttpUsedGoods(Bundle params) {

		// Only curCreateType 0 (selling) needs price, price type, category and condition; buying
		// needs just the title and description.
		boolean isSupply = curCreateType == 0;
		
		params.putInt("supplyOrDemand", isSupply ? 1 : 2); // 正常参数：1，求购参数：2
		
		String strTitle = etTitle.getText().toString().trim();
		// Lengths are counted after trimming, so a title of only spaces counts as empty. The valid
		// range is 1 to 30 characters.
		if (strTitle.length() < 1) {
			WCApplication.showToast(this, "请填写标题");
			SystemUtil.showKeyboard(etTitle);
			return false;
		} else if (strTitle.length() > 30) {
			WCApplication.showToast(this, "标题最多30个字");
			SystemUtil.showKeyboard(etTitle);
			return false;
		}
		params.putString("title", strTitle);
		
		if(isSupply) {
			String strPrice = usedgoodsSupplyEditTextPrice.getText().toString().trim();
			if (strPrice.length() < 1) {
				WCApplication.showToast(this, "请填写售价");
				SystemUtil.showKeyboard(usedgoodsSupplyEditTextPrice);
				return false;
			} else if (strPrice.length() > 15) {
				WCApplication.showToast(this, "售价最多15个字");
				SystemUtil.showKeyboard(usedgoodsSupplyEditTextPrice);
				return false;
			}
			params.putString("price", strPrice);
			// A value of -1 means nothing was picked, so the picker opens for the user instead of
			// submitting.
			if(indexUsedGoodsSupplyPriceType < 0) {
				WCApplication.showToast(this, "请选择售价说明");
				clickedChooseUsedGoodsPriceType();
				return false;
			}
			// Picker positions are 0-based and server codes are 1-based; for example, the first
			// option (index 0) is sent as priceType 1.
			params.putInt("priceType", indexUsedGoodsSupplyPriceType + 1);
			
			if (indexUsedGoodsSupplyKind < 0) {
				WCApplication.showToast(this, "请选择类别");
				clickedChooseUsedGoodsKind();
				return false;
			}
			// The chosen category goes out as pCategoryId, and categoryId is always sent as 0.
			params.putInt("pCategoryId", indexUsedGoodsSupplyKind + 1); // TODO 跳蚤用一级和二级分类里面的哪个？
			params.putInt("categoryId", 0);
			
			if (indexUsedGoodsSupplyNewOldPercent < 0) {
				WCApplication.showToast(this, "请选择成色");
				clickedChooseUsedGoodsNewOldPercent();
				return false;
			}
			params.putInt("newOldPercent", indexUsedGoodsSupplyNewOldPercent + 1);
		}
		
		// The description is required here, from 1 to 1000 characters after trimming.
		String strDescription = etDesc.getText().toString().trim();
		if (strDescription.length() < 1) {
			WCApplication.showToast(this, "请填写详细信息");
			SystemUtil.showKeyboard(etDesc);
			return false;
		} else if (strDescription.length() > 1000) {
			WCApplication.showToast(this, "描述最多1000个字");
			SystemUtil.showKeyboard(etDesc);
			return false;
		}
		params.putString("description", strDescription);
		
		return true;
	}
	
	/**
	 * The server kind is curCreateType + 1, so sub-types 0 to 3 map to 1 to 4. For example,
	 * selling a house (2) sends kind 3 with supplyOrDemand 1.
	 */
	private boolean doCheckBeforeHttpHouse(Bundle params) {

		boolean isSupply = curCreateType == 0 || curCreateType == 2;
		
		params.putInt("supplyOrDemand", isSupply ? 1 : 2); // 正常参数：1，求购参数：2
		params.putInt("kind", curCreateType + 1);
		
		String strTitle = etTitle.getText().toString().trim();
		if (strTitle.length() < 1) {
			WCApplication.showToast(this, "请填写标题");
			SystemUtil.showKeyboard(etTitle);
			return false;
		} else if (strTitle.length() > 30) {
			WCApplication.showToast(this, "标题最多30个字");
			SystemUtil.showKeyboard(etTitle);
			return false;
		}
		params.putString("title", strTitle);
		
		// The rent and sale sub-types both need price and area; the rental-wanted and buying
		// sub-types skip them.
		if(isSupply) {
			String strPrice = houseSupplyEditTextPrice.getText().toString().trim();
			if (strPrice.length() < 1) {
				WCApplication.showToast(this, "请填写价格");
				SystemUtil.showKeyboard(houseSupplyEditTextPrice);
				return false;
			} else if (strPrice.length() > 15) {
				WCApplication.showToast(this, "价格最多15个字");
				SystemUtil.showKeyboard(houseSupplyEditTextPrice);
				return false;
			}
			params.putString("price", strPrice);
			
			String strHouseArea = houseSupplyEditTextHouseArea.getText().toString().trim();
			if (strHouseArea.length() < 1) {
				WCApplication.showToast(this, "请输入房屋面积");
				SystemUtil.showKeyboard(houseSupplyEditTextHouseArea);
				return false;
			} else if (strHouseArea.length() > 4) {
				WCApplication.showToast(this, "请输入正确的房屋面积");
				SystemUtil.showKeyboard(houseSupplyEditTextHouseArea);
				return false;
			}
			params.putString("houseArea", strHouseArea);
		}
		
		String strDescription = etDesc.getText().toString().trim();
		if (strDescription.length() < 1) {
			WCApplication.showToast(this, "请填写详细信息");
			SystemUtil.showKeyboard(etDesc);
			return false;
		} else if (strDescription.length() > 1000) {
			WCApplication.showToast(this, "描述最多1000个字");
			SystemUtil.showKeyboard(etDesc);
			return false;
		}
		params.putString("description", strDescription);
		
		return true;
	}
	
	/**
	 * Every failed check breaks out of the labelled block to the final return false. Only a run
	 * that reaches the end of the block returns true. The kind is always 1, and the title is sent
	 * as jobTitle.
	 */
	private boolean doCheckBeforeHttpJob(Bundle params) {

		boolean isSupply = curCreateType == 0;
		
		params.putInt("supplyOrDemand", isSupply ? 1 : 2); // 正常参数：1，求购参数：2
		params.putInt("kind", 1);
		ForCreateJob:{
			
			String strTitle = etTitle.getText().toString().trim();
			if (strTitle.length() < 1) {
				// The same field is called a position for a hiring post and a title for a
				// job-seeker post, so the messages switch wording.
				WCApplication.showToast(this, "请填写" + (isSupply ? "职位" : "标题"));
				SystemUtil.showKeyboard(etTitle);
				break ForCreateJob;
			} else if (strTitle.length() > 30) {
				WCApplication.showToast(this, (isSupply ? "职位" : "标题") + "最多30个字");
				SystemUtil.showKeyboard(etTitle);
				break ForCreateJob;
			}
			params.putString("jobTitle", strTitle);
			// A hiring post also needs company name and salary (up to 20 characters each),
			// headcount (up to 10), work place (up to 30), and education and experience (up to 15
			// each).
			if(isSupply) {
				
				String strCompany = jobSupplyEditTextCompany.getText().toString().trim();
				if (strCompany.length() < 1) {
					WCApplication.showToast(this, "请填写单位名称");
					SystemUtil.showKeyboard(jobSupplyEditTextCompany);
					break ForCreateJob;
				} else if (strCompany.length() > 20) {
					WCApplication.showToast(this, "单位名称最多20个字");
					SystemUtil.showKeyboard(jobSupplyEditTextCompany);
					break ForCreateJob;
				}
				params.putString("company", strCompany);
				
				String strSalary = jobSupplyEditTextSalary.getText().toString().trim();
				if (strSalary.length() < 1) {
					WCApplication.showToast(this, "请填写待遇");
					SystemUtil.showKeyboard(jobSupplyEditTextSalary);
					break ForCreateJob;
				} else if (strSalary.length() > 20) {
					WCApplication.showToast(this, "待遇最多20个字");
					SystemUtil.showKeyboard(jobSupplyEditTextSalary);
					break ForCreateJob;
				}
				params.putString("salary", strSalary);
				
				String strTotalNumber = jobSupplyEditTextTotalNumber.getText().toString().trim();
				if (strTotalNumber.length() < 1) {
					WCApplication.showToast(this, "请填写招聘人数");
					SystemUtil.showKeyboard(jobSupplyEditTextTotalNumber);
					break ForCreateJob;
				} else if (strTotalNumber.length() > 10) {
					WCApplication.showToast(this, "招聘人数最多10个字");
					SystemUtil.showKeyboard(jobSupplyEditTextTotalNumber);
					break ForCreateJob;
				}
				params.putString("totalNumber", strTotalNumber);
				
				String strJobAddress = jobSupplyEditTextJobAddress.getText().toString().trim();
				if (strJobAddress.length() < 1) {
					WCApplication.showToast(this, "请填写工作地点");
					SystemUtil.showKeyboard(jobSupplyEditTextJobAddress);
					break ForCreateJob;
				} else if (strJobAddress.length() > 30) {
					WCApplication.showToast(this, "工作地点最多30个字");
					SystemUtil.showKeyboard(jobSupplyEditTextJobAddress);
					break ForCreateJob;
				}
				params.putString("jobAddress", strJobAddress);
				
				String strEducation = jobSupplyEditTextEducation.getText().toString().trim();
				if (strEducation.length() < 1) {
					WCApplication.showToast(this, "请填写学历要求");
					SystemUtil.showKeyboard(jobSupplyEditTextEducation);
					break ForCreateJob;
				} else if (strEducation.length() > 15) {
					WCApplication.showToast(this, "学历要求最多15个字");
					SystemUtil.showKeyboard(jobSupplyEditTextEducation);
					break ForCreateJob;
				}
				params.putString("education", strEducation);
				
				String strExperience = jobSupplyEditTextExperience.getText().toString().trim();
				if (strExperience.length() < 1) {
					WCApplication.showToast(this, "请填写经验要求");
					SystemUtil.showKeyboard(jobSupplyEditTextExperience);
					break ForCreateJob;
				} else if (strExperience.length() > 15) {
					WCApplication.showToast(this, "经验要求最多15个字");
					SystemUtil.showKeyboard(jobSupplyEditTextExperience);
					break ForCreateJob;
				}
				params.putString("experience", strExperience);
			}
			
			String strDescription = etDesc.getText().toString().trim();
			if (strDescription.length() < 1) {
				// The description is required in both cases but labelled as position description
				// or self-introduction.
				WCApplication.showToast(this, "请填写" + (isSupply ? "职位描述" : "自我介绍"));
				SystemUtil.showKeyboard(etDesc);
				break ForCreateJob;
			} else if (strDescription.length() > 1000) {
				WCApplication.showToast(this, (isSupply ? "职位描述" : "自我介绍") + "最多1000个字");
				SystemUtil.showKeyboard(etDesc);
				break ForCreateJob;
			}
			params.putString("description", strDescription);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validates a carpool post. The start time comes from the picker string, not from the text
	 * field. Seats, start place and end place are needed for both sides; price and car model are
	 * needed only when offering a ride.
	 */
	private boolean doCheckBeforeHttpCarpool(Bundle params) {

		boolean isSupply = curCreateType == 0;
		
		params.putInt("supplyOrDemand", isSupply ? 1 : 2); // 正常参数：1，求购参数：2
		params.putInt("kind", 1);
		
		// 出发时间
		if(carpoolStartTimeString == null || carpoolStartTimeString.length() <= 0) {
			// If no time was ever chosen, the picker opens instead of sending.
			WCApplication.showToast(this, "请选择出发时间");
			clickedChooseCarpoolStartTime();
			return false;
		} else {
			try {
				// The pattern must match the string produced by the date picker, or parsing fails.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
				
			    Date carpoolStartTimeDate = df.parse(carpoolStartTimeString);
			    Date currentTimeDate = new Date();
			    
				// A time up to 24 hours (86,400,000 ms) in the past is still accepted. For
				// example, at 10:00, 09:00 the same day passes, while 09:00 the previous day (25
				// hours back) is rejected.
				if(carpoolStartTimeDate.getTime() < (currentTimeDate.getTime() - 60*60*24*1000)) {
					WCApplication.showToast("出发时间已过");
					clickedChooseCarpoolStartTime();
					return false;
				}
				
				// Times more than 72 hours ahead (259,200,000 ms, which still fits in an int) are
				// rejected.
				if(carpoolStartTimeDate.getTime() - currentTimeDate.getTime() > 60*60*24*3*1000) {
					WCApplication.showToast("出发时间需在3天以内");
					clickedChooseCarpoolStartTime();
					return false;
				}
			} catch (ParseException e) {
				// An unparseable time returns false without any toast.
				return false;
			}
			params.putString("startTime", carpoolStartTimeString);
		}
		
		// The time note is required, from 1 to 20 characters.
		String strStartTimeMessage = carpoolEditTextStartTimeMessage.getText().toString().trim();
		if (strStartTimeMessage.length() < 1) {
			WCApplication.showToast(this, "请填写时间补充");
			SystemUtil.showKeyboard(carpoolEditTextStartTimeMessage);
			return false;
		} else if (strStartTimeMessage.length() > 20) {
			WCApplication.showToast(this, "时间补充最多20个字");
			SystemUtil.showKeyboard(carpoolEditTextStartTimeMessage);
			return false;
		}
		params.putString("startTimeMessage", strStartTimeMessage);
		
		String strStartPlace = carpoolEditTextStartPlace.getText().toString().trim();
		if (strStartPlace.length() < 1) {
			WCApplication.showToast(this, "请填写起点");
			SystemUtil.showKeyboard(carpoolEditTextStartPlace);
			return false;
		} else if (strStartPlace.length() > 30) {
			WCApplication.showToast(this, "起点最多30个字");
			SystemUtil.showKeyboard(carpoolEditTextStartPlace);
			return false;
		}
		params.putString("startPlace", strStartPlace);
		// The start and end places are sent as text only; their coordinate fields always carry 0.
		params.putInt("startLatitude", 0);
		params.putInt("startLongitude", 0);
		
		String strEndPlace = carpoolEditTextEndPlace.getText().toString().trim();
		if (strEndPlace.length() < 1) {
			WCApplication.showToast(this, "请填写终点");
			SystemUtil.showKeyboard(carpoolEditTextEndPlace);
			return false;
		} else if (strEndPlace.length() > 30) {
			WCApplication.showToast(this, "终点最多30个字");
			SystemUtil.showKeyboard(carpoolEditTextEndPlace);
			return false;
		}
		params.putString("endPlace", strEndPlace);
		params.putInt("endLatitude", 0);
		params.putInt("endLongitude", 0);
	
		if (indexCarpoolSeatNumber < 0) {
			WCApplication.showToast(this, "请选择座位数");
			clickedChooseCarpoolSeatNumber();
			return false;
		}
		// The seat index is shifted to a count; index 2 sends seatNum 3, and the same value goes
		// out as remainingSeatNum.
		params.putInt("seatNum", indexCarpoolSeatNumber + 1);
		params.putInt("remainingSeatNum", indexCarpoolSeatNumber + 1); // TODO 正常params、求购params 根据isSupply判断
		
		// When offering a ride, the fare may have at most 5 characters (for example "12345") and
		// the car model at most 20.
		if(isSupply) {
			String strPrice = carpoolEditTextPrice.getText().toString().trim();
			if (strPrice.length() < 1) {
				WCApplication.showToast(this, "请输入人均车费");
				SystemUtil.showKeyboard(carpoolEditTextPrice);
				return false;
			} else if (strPrice.length() > 5) {
				WCApplication.showToast(this, "请输入正确的人均车费");
				SystemUtil.showKeyboard(carpoolEditTextPrice);
				return false;
			}
			params.putString("price", strPrice);
			
			String strCarmodel = carpoolEditTextCarmodel.getText().toString().trim();
			if (strCarmodel.length() < 1) {
				WCApplication.showToast(this, "请填写车型");
				SystemUtil.showKeyboard(carpoolEditTextCarmodel);
				return false;
			} else if (strCarmodel.length() > 20) {
				WCApplication.showToast(this, "车型最多20个字");
				SystemUtil.showKeyboard(carpoolEditTextCarmodel);
				return false;
			}
			params.putString("carModel", strCarmodel);
		}
		
		String strDescription = etDesc.getText().toString().trim();
		// For carpool the description is optional; only the 1000-character upper limit is
		// enforced, and an empty string is still sent.
		if (strDescription.length() > 1000) {
			WCApplication.showToast(this, "补充信息最多1000个字");
			SystemUtil.showKeyboard(etDesc);
			return false;
		}
		params.putString("description", strDescription);
		
		return true;
	}
	
	/**
	 * The entry point for the submit button. It builds a fresh params Bundle, runs the per-kind
	 * validator, then checks the shared fields. The request is sent only after the user confirms
	 * the dialog.
	 */
	private void doCheckBeforeHttp() {
        
        SystemUtil.hideKeyboard(etDesc);
        
        // params verb post
  		Bundle params = new Bundle();
  		
		params.putInt("dealKind", dealKind);

        // 公共部分 -- 图片
		String strImages = generateAllChoosePhotoUrls();
		// Added only when at least one photo was uploaded; the value holds the remote names joined
		// by ";".
		if(strImages != null && strImages.length() > 0) {
			params.putString("images", strImages);
		}
		
		// Stays false for an unknown dealKind, so nothing is sent.
		boolean initialCheck = false;
		
		switch (dealKind) { // 二手物品跳蚤市场
		case 1:
			initialCheck = doCheckBeforeHttpUsedGoods(params);
			break;
		case 2: // 房产交易
			initialCheck = doCheckBeforeHttpHouse(params);
			break;
		case 3: // 招聘创业
			initialCheck = doCheckBeforeHttpJob(params);
			break;
		case 5: // 拼车
			initialCheck = doCheckBeforeHttpCarpool(params);
			break;
		default:
			break;
		}
		
		// The shared checks run only after the kind-specific checks pass, so their messages appear
		// last.
		if(initialCheck) {
			
			// 还得检查地点
			if(hasModuleAddress) {
				String strAddress = etAddress.getText().toString().trim();
				if (strAddress.length() < 1) {
					WCApplication.showToast(this, "请填写地址");
					SystemUtil.showKeyboard(etAddress);
					return;
				} else if (strAddress.length() > 30) {
					WCApplication.showToast(this, "地址最多30个字");
					SystemUtil.showKeyboard(etAddress);
					return;
				}
				params.putString("address", strAddress);
				
				// Coordinates go out as integer millionths of a degree, truncated; for example
				// 31.2345678 becomes 31234567. A near-zero latitude opens the map picker instead.
				if(Math.abs(latitude) < 0.01) {
					WCApplication.showToast(this, "长按地图，设置地点");
					clickivAddressTip();
					return;
				} else {
					params.putInt("latitude",(int) (latitude * 1E6));
					params.putInt("longitude",(int) (longitude * 1E6));
				}
			}
			// 共用项：联系人
			String strPerson = etPerson.getText().toString().trim();
			// The contact name must be 1 to 5 characters.
			if (strPerson.length() < 1) {
				WCApplication.showToast(this, "请填写联系人");
				SystemUtil.showKeyboard(etPerson);
				return;
			} else if (strPerson.length() > 5) {
				WCApplication.showToast(this, "联系人最多5个字");
				SystemUtil.showKeyboard(etPerson);
				return;
			}
			params.putString("dealPerson", strPerson);
			// 联系电话
			String strPhone = etPhone.getText().toString().trim();
			// The phone number must be exactly 11 characters after trimming. getAllWidgets
			// pre-fills it for a logged-in user.
			if (strPhone.length() != 11) {
				WCApplication.showToast(this, "请填写11位电话号码");
				SystemUtil.showKeyboard(etPhone);
				return;
			}
			params.putString("dealPhone", strPhone);
			
			// Carpool posts warn that only the seat count can be changed later; other kinds warn
			// that the content is fixed.
			String s = dealKind == 5 ? "发布之后，可以从‘我的发布’页面更新座位数，或者删除该条信息，其他内容不可更改"
                    : "发布之后内容不可更改，\n可以从‘我的发布’页面删除该条信息";
			
			new AlertDialog.Builder(DealCreateActivity.this).setTitle("确定要发布吗？").setMessage(s)
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                
	            	// 执行方法
	                doHttpCreate(params);
	            }
	        }).setNegativeButton("取消",null).show();
		}
	}
	
	/**
	 * Shows a non-cancelable spinner and posts to deal/createApi. If the service is not bound yet,
	 * it removes the spinner, asks for a retry and starts binding; the user must press submit
	 * again.
	 */
	private void doHttpCreate(Bundle params) {
		
		// 连接中动画
		showPd(true, "请稍等...");
		
		// connect 2 server
		if(mService != null) {
			mService.doConnServer("deal/createApi", HttpConnectionUtils.Verb.POST, params, new MCreateCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Must run after setContentView, because it looks up views in the layout chosen by onCreate.
	 * It wires the shared views and the optional photo module, sets the screen title, and runs the
	 * per-sub-type initialiser. Title and address views are bound only when the flags set here say
	 * the layout has them.
	 */
	private void getAllWidgets() {
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        
        TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
        
        // setToTop
        LinearLayout linearLayoutSetToTop = (LinearLayout)findViewById(R.id.common_set_to_top_tip_linearlayout);
        linearLayoutSetToTop.setOnClickListener(this);
        TextView tvSetToTopTip = (TextView)findViewById(R.id.common_set_to_top_tip_textview_tip);
        tvSetToTopTip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvSetToTopTip.getPaint().setAntiAlias(true);//抗锯齿
        
        // desc
        etDesc = (EditText)findViewById(R.id.deal_create_et_desc);
        
        // contact person -- contact phone
        etPerson = (EditText)findViewById(R.id.deal_create_et_contact_person);
        etPhone = (EditText)findViewById(R.id.deal_create_et_contact_phonenum);
        // A logged-in user's phone is filled in; the field stays editable.
        if(WCUser.user().isLogon())
        	etPhone.setText(WCUser.user().getItem().getPhone());
        
        // 开放图片处理的部分
        if((dealKind == 2 && (curCreateType == 0 || curCreateType == 2)) || (dealKind == 1 && curCreateType == 0)) { // 房产出租、我要卖房、出售二手物品
        	RelativeLayout choosePhotoRelativeLayout = (RelativeLayout)findViewById(R.id.deal_create_choosephoto_module_relativelayout_pick);
            choosePhotoRelativeLayout.setOnClickListener(this);
            choosePhotoRelativeLayout.setBackgroundColor(currentThemeColor);
            
            choosePhotoGridView = (GridView)findViewById(R.id.deal_create_choosephoto_module_gridview);
            choosePhotoImageItems = new ArrayList<ChoosePictureItem>();
            choosePhotoAdapter = new ChoosePictureAdapter(this, choosePhotoImageItems);
            choosePhotoGridView.setAdapter(choosePhotoAdapter);
            // Tapping a thumbnail asks to delete it. Removal only drops the entry from the list,
            // so its name no longer goes into the images parameter.
            choosePhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					
					// 弹dialog删除
					new AlertDialog.Builder(DealCreateActivity.this).setTitle("确定删除这张图片吗？")
			        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                
			            	// The position is captured at tap time; the grid width and adapter are
			            	// refreshed right after removal.
			            	choosePhotoImageItems.remove(position);
			                resetChoosePhotoGridViewWidthAndAdapterNotify();
			            }
			        }).setNegativeButton("取消",null).show();
				}
			});
        }
        
        // Both modules start enabled; demand sub-types and carpool switch them off below.
        boolean hasModuleTitle = true;
        hasModuleAddress = true;
        
        switch (dealKind) { // 二手物品跳蚤市场
		case 1:
			
			hasModuleAddress = true;
			
			switch (curCreateType) {
			case 0: // 出售二手物品
				tvTitle.setText("出售二手物品");
				
				initialWidgetsDealUsedGoodsSupply(); // 个性化部分UI和操作
				break;
			case 1: // 求购二手物品
				hasModuleAddress = false;
				tvTitle.setText("求购二手物品");
				
				initialWidgetsDealUsedGoodsDemand(); // 个性化部分UI和操作
				break;
			default:
				break;
			}
			break;
		case 2: // 房产交易
			
			hasModuleAddress = true;
			
			switch (curCreateType) {
			case 0: // 我要出租
				tvTitle.setText("我要出租");
				
				initialWidgetsDealHouseSupply(); // 个性化部分UI和操作
				break;
			case 1: // 我要求租
				hasModuleAddress = false;
				tvTitle.setText("我想租房");
				
				initialWidgetsDealHouseDemand(); // 个性化部分UI和操作
				break;
			case 2: // 我要卖房
				tvTitle.setText("我要卖房");
				
				initialWidgetsDealHouseSupply(); // 个性化部分UI和操作
				break;
			case 3: // 我要买房
				hasModuleAddress = false;
				tvTitle.setText("我想买房");
				
				initialWidgetsDealHouseDemand(); // 个性化部分UI和操作
				break;
			default:
				break;
			}
			break;
		case 3: // 招聘创业
			
			hasModuleAddress = true;
			
			switch (curCreateType) {
			case 0: // 发布招聘信息
				tvTitle.setText("发布招聘信息");
				
				initialWidgetsDealJobSupply(); // 个性化部分UI和操作
				break;
			case 1: // 找工作
				hasModuleAddress = false;
				tvTitle.setText("发布找工作信息");
				
				initialWidgetsDealJobDemand(); // 个性化部分UI和操作
				break;
			default:
				break;
			}
			break;
		case 5: // 拼车
			
			// Carpool layouts have neither a title nor an address field, so etTitle and etAddress
			// stay null.
			hasModuleTitle = false;
			hasModuleAddress = false;
			
			switch (curCreateType) {
			case 0: // 我要找乘客
				tvTitle.setText("我要找乘客");
				
				initialWidgetsDealCarpool(); // 个性化部分UI和操作
				
				etDesc.setHint("请填写您对乘客的性别、出价等方面的要求（1000字以内）");
				break;
			case 1: // 我想求拼车
				tvTitle.setText("我想求拼车");
				
				initialWidgetsDealCarpool(); // 个性化部分UI和操作
				
				etDesc.setHint("请填写您对车主的性别、要价等方面的要求（1000字以内）");
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
        
        if(hasModuleTitle) {
        	etTitle = (EditText)findViewById(R.id.deal_create_et_title);
        }
        
        // The tip icon starts unselected because no coordinate has been picked yet.
        if(hasModuleAddress) {
        	etAddress = (EditText)findViewById(R.id.deal_create_et_address);
        	ivAddressTip = (ImageView)findViewById(R.id.deal_create_iv_address_tip);
        	ivAddressTip.setOnClickListener(this);
        	ivAddressTip.setSelected(false);
        }
        
        // do create
        Button btnDoCreate = (Button)findViewById(R.id.deal_create_btn_do);
        btnDoCreate.setOnClickListener(this);
	}
	
	/**
	 * Both the row and its EditText open the same picker, so a tap anywhere on the row works; the
	 * EditTexts only display the choice.
	 */
	private void initialWidgetsDealUsedGoodsSupply() { // 个性化部分UI和操作
		
		usedgoodsSupplyEditTextPrice = (EditText)findViewById(R.id.deal_create_usedgoods_et_price);
		
		RelativeLayout rlPriceType = (RelativeLayout)findViewById(R.id.deal_create_usedgoods_relativelayout_pricetype);
		rlPriceType.setOnClickListener(this);
		usedgoodsSupplyEditTextPriceType = (EditText)findViewById(R.id.deal_create_usedgoods_et_pricetype);
		usedgoodsSupplyEditTextPriceType.setOnClickListener(this);

		RelativeLayout rlKind = (RelativeLayout)findViewById(R.id.deal_create_usedgoods_relativelayout_kind);
		rlKind.setOnClickListener(this);
		usedgoodsSupplyEditTextKind = (EditText)findViewById(R.id.deal_create_usedgoods_et_kind);
		usedgoodsSupplyEditTextKind.setOnClickListener(this);
		
		RelativeLayout rlNewOldPercent = (RelativeLayout)findViewById(R.id.deal_create_usedgoods_relativelayout_newoldpercent);
		rlNewOldPercent.setOnClickListener(this);
		usedgoodsSupplyEditTextNewOldPercent = (EditText)findViewById(R.id.deal_create_usedgoods_et_newoldpercent);
		usedgoodsSupplyEditTextNewOldPercent.setOnClickListener(this);
	}
	
	private void initialWidgetsDealUsedGoodsDemand() { // 个性化部分UI和操作
	}
	
	/**
	 * The price header reads as a sale price for curCreateType 2 and as rent otherwise.
	 */
	private void initialWidgetsDealHouseSupply() { // 个性化部分UI和操作
		
		TextView houseSupplyEditTextPriceHeader = (TextView) findViewById(R.id.deal_create_house_tv_price_header);
		if(curCreateType == 2) {
			houseSupplyEditTextPriceHeader.setText("售    价");
		} else {
			houseSupplyEditTextPriceHeader.setText("租    金");
		}
		houseSupplyEditTextPrice = (EditText)findViewById(R.id.deal_create_house_et_price);
		houseSupplyEditTextHouseArea = (EditText)findViewById(R.id.deal_create_house_et_housearea);
	}
	
	private void initialWidgetsDealHouseDemand() { // 个性化部分UI和操作
	}
	
	private void initialWidgetsDealJobSupply() { // 个性化部分UI和操作
		
		jobSupplyEditTextCompany = (EditText)findViewById(R.id.deal_create_job_et_company);
		jobSupplyEditTextSalary = (EditText)findViewById(R.id.deal_create_job_et_salary);
		jobSupplyEditTextTotalNumber = (EditText)findViewById(R.id.deal_create_job_et_totalnumber);
		jobSupplyEditTextJobAddress = (EditText)findViewById(R.id.deal_create_job_et_jobaddress);
		jobSupplyEditTextEducation = (EditText)findViewById(R.id.deal_create_job_et_education);
		jobSupplyEditTextExperience = (EditText)findViewById(R.id.deal_create_job_et_experience);
	}
	
	private void initialWidgetsDealJobDemand() { // 个性化部分UI和操作
	}
	
	/**
	 * One carpool layout serves both sub-types. Price and car-model rows are shown, and their
	 * EditTexts bound, only when offering a ride, which matches what the validator reads.
	 */
	private void initialWidgetsDealCarpool() { // 个性化部分UI和操作
		
		boolean isSupply = curCreateType == 0;
		
		RelativeLayout carpoolRelativeLayoutStartTime = (RelativeLayout)findViewById(R.id.deal_create_carpool_relativelayout_starttime);
		carpoolRelativeLayoutStartTime.setOnClickListener(this);
		carpoolEditTextStartTime = (EditText)findViewById(R.id.deal_create_carpool_et_starttime);
		carpoolEditTextStartTime.setOnClickListener(this);
		carpoolEditTextStartTimeMessage = (EditText)findViewById(R.id.deal_create_carpool_et_starttime_message);
		carpoolEditTextStartPlace = (EditText)findViewById(R.id.deal_create_et_startplace);
		carpoolEditTextEndPlace = (EditText)findViewById(R.id.deal_create_et_endplace);
		TextView carpoolTextViewSeatNumberHeader = (TextView)findViewById(R.id.deal_create_carpool_tv_seatnumber_header);
		carpoolTextViewSeatNumberHeader.setText((isSupply ? "空座位数" : "求座位数"));
		carpoolTextViewSeatNumberHeader.setOnClickListener(this);
		carpoolEditTextSeatNumber = (EditText)findViewById(R.id.deal_create_carpool_et_seatnumber);
		carpoolEditTextSeatNumber.setOnClickListener(this);
		RelativeLayout carpoolRelativeLayoutPrice = (RelativeLayout)findViewById(R.id.deal_create_carpool_relativelayout_price);
		LinearLayout carpoolLinearLayout = (LinearLayout)findViewById(R.id.deal_create_carpool_linearlayout_carmodel);
		if(isSupply) {
			carpoolRelativeLayoutPrice.setVisibility(View.VISIBLE);
			carpoolEditTextPrice = (EditText)findViewById(R.id.deal_create_carpool_et_price);
			carpoolLinearLayout.setVisibility(View.VISIBLE);
			carpoolEditTextCarmodel = (EditText)findViewById(R.id.deal_create_carpool_et_carmodel);
		} else {
			carpoolRelativeLayoutPrice.setVisibility(View.GONE);
			carpoolLinearLayout.setVisibility(View.GONE);
		}
	}
	
    /**
     * Reads dealKind and curCreateType from the extras, requests the custom title, picks the
     * layout, installs the title bar and then wires the widgets. Each step depends on the one
     * before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
		if (i != null) {
			
			Bundle b = i.getExtras();
			dealKind = b.getInt("dealKind"); // 二手物品跳蚤市场-1，房地产交易-2，招聘创业-3，拼车-5
			curCreateType = b.getInt("curCreateType");
		}
        
        // Window features must be requested before setContentView, which is why this comes before
        // the layout switch.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		switch (dealKind) {
		case 1: // 二手物品跳蚤市场
			
			currentThemeColor = getResources().getColor(R.color.theme_usedgoods_color);
			
			switch (curCreateType) {
			case 0: // 出售二手物品
				setContentView(R.layout.activity_deal_create_usedgoods_1supply);
				break;
			case 1: // 求购二手物品
				setContentView(R.layout.activity_deal_create_usedgoods_2demand);
				break;
			default:
				break;
			}
			break;
		case 2: // 房产交易
			
			currentThemeColor = getResources().getColor(R.color.theme_house_color);
			
			switch (curCreateType) {
			case 0: // 我要出租
			case 2: // 我要卖房
				setContentView(R.layout.activity_deal_create_house_1supply);
				break;
			case 1: // 我要求租
			case 3: // 我要买房
				setContentView(R.layout.activity_deal_create_house_2demand);
				break;
			default:
				break;
			}
			break;
		case 3: // 招聘创业
			
			currentThemeColor = getResources().getColor(R.color.theme_job_color);
			
			switch (curCreateType) {
			case 0: // 发布招聘信息
				setContentView(R.layout.activity_deal_create_job_1supply);
				break;
			case 1: // 找工作
				setContentView(R.layout.activity_deal_create_job_2demand);
				break;
			default:
				break;
			}
			break;
		case 5: // 拼车
			
			currentThemeColor = getResources().getColor(R.color.theme_carpool_color);
			
			// Carpool uses one layout for both sub-types; the differences are applied in
			// initialWidgetsDealCarpool.
			setContentView(R.layout.activity_deal_create_carpool);
			break;
		default:
			break;
		}
		
		// Applied after setContentView so the title bar views exist when getAllWidgets looks them
		// up.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		isInitial = true;
		getAllWidgets();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// The page name passed to GlobalUtils depends on dealKind and must match the one used in
		// onResume.
		switch (dealKind) { // 二手物品跳蚤市场
		case 1:
			GlobalUtils.onPauseAndPageEnd(this, "二手发布");
			break;
		case 2: // 房产交易
			GlobalUtils.onPauseAndPageEnd(this, "房产发布");
			break;
		case 3: // 招聘创业
			GlobalUtils.onPauseAndPageEnd(this, "工作发布");
			break;
		case 5: // 拼车
			GlobalUtils.onPauseAndPageEnd(this, "拼车发布");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		switch (dealKind) { // 二手物品跳蚤市场
		case 1:
			GlobalUtils.onResumeAndPageStart(this, "二手发布");
			break;
		case 2: // 房产交易
			GlobalUtils.onResumeAndPageStart(this, "房产发布");
			break;
		case 3: // 招聘创业
			GlobalUtils.onResumeAndPageStart(this, "工作发布");
			break;
		case 5: // 拼车
			GlobalUtils.onResumeAndPageStart(this, "拼车发布");
			break;
		default:
			break;
		}
		// The first resume after onCreate starts the service binding; later resumes leave it to
		// setCurrentConnService's own guard.
		if(isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only if a binding was requested, then clears the field so it cannot unbind
		// twice.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * The back key goes through the same confirm dialog as the title-bar back button, because form
	 * content is not saved.
	 */
	public void onBackPressed() {
		finishBeforeBack();
	}
	
	private void finishBeforeBack() {
		
		new AlertDialog.Builder(this)
		.setTitle("真的要退出吗？")
        .setMessage("您在本页填写的内容将不会被保存哦")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
                finish();
            }
        }).setNegativeButton("取消",null).show();
	}

	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored, so earlier state such as existing photos or
		// coordinates is kept.
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			case INTENT_REQUEST_CODE_CAMERA: // photo 拍照
				ContentResolver cr = this.getContentResolver();
				// Reads the file path from the DATA column of the MediaStore row inserted before
				// the camera was launched.
				Cursor cursor = cr.query(photoUri, null, null, null, null);
				cursor.moveToFirst();
				// 文件路径查询
				String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				
				operateAfterChoosePhoto(filePath);
				
				break;
			case INTENT_REQUEST_CODE_ALBUM: // photo 相册
				
				try {
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// 查询所选图片的文件路径
					CursorLoader cursorLoader = new CursorLoader(this, originalUri, proj, null, null,
							null);
					// loadInBackground is called directly on this thread. Any failure while
					// resolving the path is logged, and the photo is dropped.
					Cursor cursor1 = cursorLoader.loadInBackground();
					String mSelectedImagePath;
					try {
						cursor1.moveToFirst();

						mSelectedImagePath = cursor1.getString(cursor1.getColumnIndex(proj[0]));
					} finally {
						cursor1.close();
					}
					
					operateAfterChoosePhoto(mSelectedImagePath);
					
				} catch (Exception e) {
					GLog.e(TAG, e.toString());
				}
				break;
			case Request_Code_Shop_Create_Map_Select_LatLong: // 地址处理之后
				if(data != null) {
					
					etAddress.setText(data.getStringExtra("address"));
					latitude = data.getDoubleExtra("latitude", 0);
					longitude = data.getDoubleExtra("longitude", 0);
					
					// A near-zero latitude resets both coordinates to 0 and unselects the icon, so
					// submitting will ask for a map location again.
					if(Math.abs(latitude) > 0.01) {
						ivAddressTip.setSelected(true);
					} else {
						ivAddressTip.setSelected(false);
						latitude = longitude = 0;
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Taps that FastClickUtil reports as fast double clicks are ignored, so one tap cannot
		// open two dialogs or send twice.
		if (!FastClickUtil.isFastDoubleClick()) {
		
			switch (v.getId()) {
			case R.id.deal_create_btn_do:
				doCheckBeforeHttp();
				break;
			case R.id.nav_title_imagebtn_back:
				finishBeforeBack();
				break;
			case R.id.common_set_to_top_tip_linearlayout:
				Intent intent = new Intent(this, ContactUsActivity.class);
				intent.putExtra("isSetToTop", true);
				startActivity(intent);
				break;
			case R.id.deal_create_carpool_relativelayout_starttime:
			case R.id.deal_create_carpool_et_starttime:
				clickedChooseCarpoolStartTime();
				break;
			case R.id.deal_create_carpool_tv_seatnumber_header:
			case R.id.deal_create_carpool_et_seatnumber:
				clickedChooseCarpoolSeatNumber();
				break;
			case R.id.deal_create_iv_address_tip:
				clickivAddressTip();
			break;
			case R.id.deal_create_choosephoto_module_relativelayout_pick:
				clickedImageViewAvatar();
				break;
			case R.id.deal_create_usedgoods_relativelayout_pricetype:
			case R.id.deal_create_usedgoods_et_pricetype:
				clickedChooseUsedGoodsPriceType();
				break;
			case R.id.deal_create_usedgoods_relativelayout_kind:
			case R.id.deal_create_usedgoods_et_kind:
				clickedChooseUsedGoodsKind();
				break;
			case R.id.deal_create_usedgoods_relativelayout_newoldpercent:
			case R.id.deal_create_usedgoods_et_newoldpercent:
				clickedChooseUsedGoodsNewOldPercent();
				break;
			default:
				break;
			}
		}
	}
	
	// 选择拼车座位数
	private void clickedChooseCarpoolSeatNumber() {
		
		SystemUtil.hideKeyboard(etDesc);
		
		// The shared index is reset to -1 before showing the picker, so the dismiss listener can
		// tell "chose something" from "closed without choosing".
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		mPickCarpoolSeatNumber = new PickSingle(DealCreateActivity.this,
				"设置座位数", new String[] { "1", "2", "3", "4", "5", "6"});
		mPickCarpoolSeatNumber.showAtLocation(findViewById(R.id.deal_create_scrollview_main), 0);
		mPickCarpoolSeatNumber.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {

				if(GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {

					indexCarpoolSeatNumber = GlobalUtils.getInstance().pickDoubleIndex0;
					int seatNumberTmp = indexCarpoolSeatNumber + 1;
					// The field shows the seat count, which is the 0-based index plus 1.
					carpoolEditTextSeatNumber.setText("" + seatNumberTmp);
				}
			}
		});
	}
	
	// 选择拼车出发时间
	private void clickedChooseCarpoolStartTime() {
		
		SystemUtil.hideKeyboard(etDesc);
		
		// The current raw time string is handed to the picker; the new value comes back through
		// strDateTimeTmpForChoose.
		mPickYMDHMDateTime = new PickYMDHMDateTime(DealCreateActivity.this, "出发时间(3天以内)");
		mPickYMDHMDateTime.showAtLocation(findViewById(R.id.deal_create_scrollview_main), carpoolStartTimeString);
		mPickYMDHMDateTime.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {

				if(GlobalUtils.getInstance().strDateTimeTmpForChoose != null) {

					carpoolStartTimeString = GlobalUtils.getInstance().strDateTimeTmpForChoose;
					carpoolEditTextStartTime.setText(DateUtil.carpoolStartTimeShownString(carpoolStartTimeString));
					
					// Cleared after reading so a later dismiss without a choice does not reapply
					// an old time.
					GlobalUtils.getInstance().strDateTimeTmpForChoose = null;
				}
			}
		});
	}
	
	// 选择二手物品售价说明
	private void clickedChooseUsedGoodsPriceType() {
		
		SystemUtil.hideKeyboard(etTitle);
		
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		mPickUsedGoodsSupplyPriceType = new PickSingle(DealCreateActivity.this,
				"售价说明", GlobalUtils.getInstance().getUsedGoodsPriceTypeNameArray());
		mPickUsedGoodsSupplyPriceType.showAtLocation(findViewById(R.id.deal_create_scrollview_main),
				Math.max(indexUsedGoodsSupplyPriceType, 0));
		mPickUsedGoodsSupplyPriceType.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {

				if(GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {

					indexUsedGoodsSupplyPriceType = GlobalUtils.getInstance().pickDoubleIndex0;
					// The display text is looked up with the same 1-based code that is sent as
					// priceType.
					usedgoodsSupplyEditTextPriceType.setText(GlobalUtils.getInstance().getUsedGoodsPriceTypeString(indexUsedGoodsSupplyPriceType + 1));
				}
			}
		});
	}
	
	// 选择二手物品类别
	private void clickedChooseUsedGoodsKind() {
		
		SystemUtil.hideKeyboard(etTitle);
		
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		mPickUsedGoodsSupplyKind = new PickSingle(DealCreateActivity.this,
				"点击选择类别", GlobalUtils.getInstance().getUsedGoodsKindNameArray());
		mPickUsedGoodsSupplyKind.showAtLocation(findViewById(R.id.deal_create_scrollview_main),
				Math.max(indexUsedGoodsSupplyKind, 0));
		mPickUsedGoodsSupplyKind.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {

				if(GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {

					indexUsedGoodsSupplyKind = GlobalUtils.getInstance().pickDoubleIndex0;
					// The category label is looked up by the same 1-based code later sent as
					// pCategoryId.
					usedgoodsSupplyEditTextKind.setText(GlobalUtils.getInstance().getUsedGoodsKindStringForCreate(indexUsedGoodsSupplyKind + 1));
				}
			}
		});
	}
	
	// 选择二手物品成色
	private void clickedChooseUsedGoodsNewOldPercent() {
		
		SystemUtil.hideKeyboard(etTitle);
		
		GlobalUtils.getInstance().pickDoubleIndex0 = -1;
		mPickUsedGoodsSupplyNewOldPercent = new PickSingle(DealCreateActivity.this,
				"选择成色", GlobalUtils.getInstance().getUsedGoodsNewOldPercentNameArray());
		mPickUsedGoodsSupplyNewOldPercent.showAtLocation(findViewById(R.id.deal_create_scrollview_main),
				Math.max(indexUsedGoodsSupplyNewOldPercent, 0));
		mPickUsedGoodsSupplyNewOldPercent.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {

				if(GlobalUtils.getInstance().pickDoubleIndex0 >= 0) {

					indexUsedGoodsSupplyNewOldPercent = GlobalUtils.getInstance().pickDoubleIndex0;
					// The condition label uses the same 1-based code later sent as newOldPercent.
					usedgoodsSupplyEditTextNewOldPercent.setText(GlobalUtils.getInstance().getUsedGoodsNewOldPercentString(indexUsedGoodsSupplyNewOldPercent + 1));
				}
			}
		});
	}
	
	// 选择发布地址
	private void clickivAddressTip() {
		
		SystemUtil.hideKeyboard(etDesc);
		
		Intent intent = new Intent(this, WCMapLatLongSelectActivity.class);
		
		intent.putExtra("currentThemeColor", currentThemeColor);
		
		// A previously picked point is passed back so the map can start there. The result returns
		// through request code 1000 to onActivityResult.
		if(Math.abs(latitude) > 0.01) {
			intent.putExtra("hasInitialData", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
		} else {
			intent.putExtra("hasInitialData", false);
		}
		
		startActivityForResult(intent, Request_Code_Shop_Create_Map_Select_LatLong);
	}
	
	/**
	 * Always dismisses the current dialog first. When isShow is true, it then shows a new
	 * non-cancelable dialog with the given text.
	 */
	private void showPd(boolean isShow, String str) {

		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
		if(isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			pd.setCancelable(false);
			pd.show();
		}
	}
    
    
    
    /**
     * On state 0, the server's file_name becomes the entry's remote path, which is later joined
     * into the images parameter. fileFullPath and the local compressed targetPath are stored
     * alongside it.
     */
    private class MUploadImageCallBack extends HttpAcceptCallBack {
    	
    	@Override
		public void onAcceptData(String jsonStrResult) {
			
			if(pd != null) {
				pd.dismiss();
				pd = null;
			}
			try {

				JSONObject jsonObj = JSONUtils.isValidate(DealCreateActivity.this,jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("上传成功");

					String fileFullPath = jsonObj.getJSONObject("data").getString("fileFullPath");
					String remotePath = jsonObj.getJSONObject("data").getString("file_name");

					ChoosePictureItem picture = new ChoosePictureItem(targetPath, remotePath, fileFullPath);
					choosePhotoImageItems.add(picture);
					resetChoosePhotoGridViewWidthAndAdapterNotify();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
    }
    
	public void clickedImageViewAvatar() {
		
		// At most 8 photos are allowed; the ninth attempt only shows a notice.
		if(choosePhotoImageItems.size() >= 8) {
			new AlertDialog.Builder(DealCreateActivity.this).setTitle("亲~最多8张哦")
	        .setNegativeButton("确定", null).show();
		} else {
			new AlertDialog.Builder(DealCreateActivity.this).setTitle("添加照片")
	        .setItems(new String[] { "拍照", "相册" },
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which) {
	                        case 0:
	                        	Intent intent = new Intent();
	                            ContentValues values = new ContentValues();
	                            // An empty MediaStore row is inserted to obtain the Uri the camera
	                            // writes into; onActivityResult reads it back from photoUri.
	                            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	                            startActivityForResult(intent, INTENT_REQUEST_CODE_CAMERA);
	                            break;
	                        case 1:
	                            Intent intent1 = new Intent(
	                                    Intent.ACTION_PICK,
	                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                            startActivityForResult(intent1, INTENT_REQUEST_CODE_ALBUM);
	                            break;
	                        default:
	                            break;
	                        }
	                    }
	                }).show();
		}
	}
	
	/**
	 * The compressed copy's path goes into targetPath. If compression returns null, doUploadImage
	 * does nothing.
	 */
	private void operateAfterChoosePhoto(String filePath) {
		
		String fileName = filePath;
		
		targetPath = ImageCompress.compress(this, fileName);
		
		doUploadImage();
	}
	
	private void doUploadImage() {
		
		// With no service bound, it asks for a retry and starts binding; the compressed file is
		// not uploaded and the user must pick it again.
		if(targetPath != null) {
			// check connection
			if(mService == null) {
				WCApplication.showToast("请重试");
				setCurrentConnService();
			} else {
				// 上传文件
				String prefix = "/p/d/d_";
				
				// The remote name prefix depends on the kind: "/p/du/d_" for used goods,
				// "/p/dh/d_" for house, and "/p/d/d_" for other kinds.
				switch (dealKind) { // 二手物品跳蚤市场
				case 1:
					prefix = "/p/du/d_";
					break;
				case 2: // 房产交易
					prefix = "/p/dh/d_";
					break;
				default:
					break;
				}
				
				String remotePath = GlobalUtils.generateFileName(prefix);
				
				// Shown directly rather than through showPd; MUploadImageCallBack dismisses it
				// when the reply arrives.
				pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
				pd.setCancelable(false);
				pd.show();
				// params verb post
				Bundle params = new Bundle();
				// The remote name is chosen here and sent as a form field. The compressed local
				// file goes under file_from_app.
				params.putString("file_name", remotePath);
				
				Bundle fileParams = new Bundle();
				fileParams.putString("file_from_app", targetPath);
				mService.doConnServerUpload("/uploadFile/uploadApi", HttpConnectionUtils.Verb.POST, params, fileParams, new MUploadImageCallBack());
			}
		}
	}
	
	private void resetChoosePhotoGridViewWidthAndAdapterNotify() {
		
		// The width is 90 dp per photo, so all thumbnails sit in one row. For example, if
		// dip2px(90) gives 180 px, three photos make the grid 540 px wide.
		int allWidth = SystemUtil.dip2px(90.0F) * choosePhotoImageItems.size();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		choosePhotoGridView.setLayoutParams(params);
		choosePhotoGridView.smoothScrollToPosition(choosePhotoImageItems.size());
		choosePhotoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Joins the remote names with ";" in list order; ["a", "b"] gives "a;b". A null or empty list
	 * gives "", which doCheckBeforeHttp leaves out.
	 */
	private String generateAllChoosePhotoUrls() {
		
		if(choosePhotoImageItems != null && choosePhotoImageItems.size() > 0) {
			
			boolean isFirstItem = true;
			StringBuffer choosePhotoUrls = new StringBuffer();
			for (ChoosePictureItem choosePhotoItem : choosePhotoImageItems) {
				if(!isFirstItem)
					choosePhotoUrls.append(";");
				isFirstItem = false;
				choosePhotoUrls.append(choosePhotoItem.getRemotePath());
			}
			return choosePhotoUrls.toString();
		}
		return "";
	}
}
