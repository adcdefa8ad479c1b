/*
 * Defines server endpoint templates and the helpers that turn a template into a finished request
 * URL. Most templates are built from one base address when the class loads. combianUrlParams and
 * combianUrlParamsWithData fill the %s slots, append the common app parameters, and add a device
 * id when the URL has none. In cipher mode they then end the URL with an stoken from
 * getStokenString. That signature covers everything built before it, so it must stay the last step
 * and the last parameter.
 */
package com.lanlaren.wisecity.common;

import android.annotation.SuppressLint;

import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.SystemUtil;

public class URLConstants {

	public static final String TESTEURL = "http://www.citysite.example/";
	public static final String WEBSITEURL = "http://www.citysite.example/";
    
	public static final String PUSH_CONFIG_URL = "http://203.0.113.48/push/conf?bid=%s&did=%s&devid=%s";
    
	/**
	 * Salt appended after the signed text in getStokenString; changing it changes every stoken
	 * produced.
	 */
	private static final String magicKey = "YOUR_STOKEN_SALT";
	/**
	 * WEBSITEURL is a compile-time constant, so it is already set when the fields below call this
	 * during class initialization; each of those URLs is built once, when the class first loads.
	 */
	private static final String getUrl(){
		return WEBSITEURL;
	}
	
	public static final String EXAMPLE_URL = "http://192.168.1.1/sports.qq.com/test?params=%s&os=%s";
	
	/**
	 * String.format fills these %s slots by position in the combine methods, so the params array
	 * must list its values in placeholder order.
	 */
	public static final String NEWS_LIST_IDS_URL = getUrl() + "news/idx?site=sports_sports";
	public static final String NEWS_ITEMS_URL = getUrl() + "news/lst?site=sports_sports&ids=%s";
	public static final String NEWS_ITEMS_DETAIL_URL = getUrl() + "news/detail?site=sports_sports&ids=%s";
	public static final String NEWS_WATCH_SITE_ITEMS_DETAIL_URL = getUrl() + "kantai/detail?site=sports_sports&competitionId=%s&matchId=%s&&ids=%s";
	
	public static final String SHARE_TO_WEIBO_OR_QZONE_URL = getUrl() + "share/create";
	
	public static final String MYATTENDSCHEDULEURL = getUrl() + "user/attend";
	public static final String COMMENDSCHEDULEURL = getUrl() + "footballMatch/commend";
	public static final String FOOTBALLSCHEDULEURL = getUrl() + "footballMatch/index";
	
	public static final String RANK_SCORE_URL = getUrl() + "rank/team?competitionId=%s&select=%s&deviceId=%s";
	public static final String RANK_PLAYER_URL = getUrl() + "rank/player?competitionId=%s&select=%s&deviceId=%s";
	
	public static final String RANK_HOT_URL = getUrl() + "rank/topThree?deviceId=%s";
	public static final String RANK_ATTENDTEAM_URL = getUrl() + "rank/attendTeamRank?deviceId=%s";
	public static final String RANK_CHAMLEG_URL = getUrl()  + "rank/chamleg?deviceId=%s";
	public static final String RANK_TEAM_LIST_URL = getUrl() + "footballTeam/match?cate=%s&id=%s&deviceId=%s";
	public static final String RANK_TEAM_ATTEND_URL = getUrl() + "user/attendTeamSet?teamId=%s&cateId=%s&type=%s&deviceId=%s";
	public static final String RANK_TATTEND_URL = getUrl() + "user/attendMatch?matchId=%s&competitionId=%s&type=%s&deviceId=%s";
	
	public static final String MATCH_BOTTOM_PAGE_URL = getUrl() + "footballMatch/view?&competitionId=%s&matchId=%s&select=%s&deviceId=%s&"+"vmd5"+"=%s";
	public static final String MATCH_BOTTOM_SHARE_URL = getUrl() + "html/match?competitionId=%s&matchId=%s&deviceId=%s";
	
	public static final String FEEDBACK_URL = getUrl() + "tools/feedback";
	
	public static final String LOGIN_GET_INFO_URL = getUrl() +"user/qqInfoTest";
	public static final String LOGOUT_GET_INFO_URL = getUrl() +"user/qqLogoutTest";
	
	public static final String VERSION_CHECK_URL = getUrl() +"tools/versionAndroid?&guid=%s&isWifi=%s&qq=%s";
	public static final String NEWS_VIDEO_URL = "http://vv.video.qq.com/geturl?format=%s&platform=40303&network=1&vid=%s"; 
	public static final String LIVE_VIDEO_URL = "http://zb.v.qq.com:1863/?progid=%s&ostype=ios&ver=2.0&apptype=kanbisai_android";
	public static final String LIVE_VIDEO_PROGINO_URL = "http://zb.s.qq.com/getproginfo.fcgi?requestplay=1&cnlid=%s&ios=0&ostype=android&playerver=%s&callback=%s";
	public static final String RECOMMOND_GET_URL = getUrl() + "user/app";
	
	public static final String USER_PARAMS_REPORT_URL = getUrl() + "user/params?deviceId=%s&switchPush=%s&pushOff=%s&refreshFrequency=%s";
	
	public static final String ATTEND_TEAM_GET_URL = getUrl() + "user/allAttendList?deviceId=%s";
	public static final String ATTEND_TEAM_LOGOUT_GET_URL = getUrl() + "user/qqLogout?deviceId=%s";

	public static final String REMOTE_CONFIG_GET_URL = getUrl() + "user/getRemoteConfig?deviceId=%s";
	public static final String COMPETITION_GET_URL = getUrl() + "tools/competition?deviceId=%s";

	public static final String COMPETITIONTEAMS_GET_URL = getUrl() + "footballTeam/list?deviceId=%s&competitionId=%s";
	public static final String USER_INFO_GET_URL = getUrl() + "user/qqInfo?deviceId=%s";
	
	public static final String Support_Team_URL = getUrl() +"user/support?competitionId=%s&matchId=%s&type=%s";
	
	public static final String SHARE_NEWS_DETAIL_CONTENT_URL = getUrl() + "html/news?site=sports_sports&id=%s";
	public static final String SHARE_WATCH_SITE_NEWS_CONTENT_URL = getUrl() + "html/kantai?competitionId=%s&matchId=%s&id=%s";
	
	/**
	 * Mode switch for the combine methods: 0 adds the common parameters and an stoken, 1 adds only
	 * the common parameters, and any other value returns the formatted URL with nothing appended.
	 */
	public static final int URL_COMBINE_CIPHER_PARAM = 0; 
	public static final int URL_COMBINE_NORMAL_PARAM = 1;
	
	public static final String IMG_TXT_LIVE_IDS_URL = getUrl() + "zhibo/index?competitionId=%s&matchId=%s";
	public static final String IMG_TXT_LIVE_IDS_DETAIL_URL = getUrl() + "zhibo/detail?competitionId=%s&matchId=%s&type=%s&ids=%s";
	
	// request signature: middle 16 hex chars of md5(url + salt), lower case
	@SuppressLint("DefaultLocale")
	public static String getStokenString(String url){
		String qs = url;
		String str = magicKey;
		String enQs = qs + str;
		String stoken = CommonUtil.md5String(enQs);
		// A digest of 24 chars or fewer skips the cut and is returned whole in lower case; for a
		// 32-char hex digest, indexes 8 to 23 are kept.
		if(stoken != null && stoken.length() > 24){
			stoken = stoken.substring(8, 24);
		}
		return stoken.toLowerCase();
	}
	
	/**
	 * Example: RANK_HOT_URL with {"d1"} in mode 0 becomes
	 * "...rank/topThree?deviceId=d1&AppName=zaiwuxiang&AppOS=android&AppVersion=v&stoken=s", where
	 * s is hashed from everything before "&stoken".
	 */
	public static String combianUrlParams(String oringinalUrl,String[] params,int combinaType){
		String tempUrl = oringinalUrl;
		if(params != null && params.length > 0){
			// With null or empty params the template is used as is, so any %s placeholders stay in
			// the URL literally.
			tempUrl = String.format(oringinalUrl, params);
		}
		String appendParams = urlAppendNormalParams();
		switch(combinaType){
		case URL_COMBINE_CIPHER_PARAM:
		case URL_COMBINE_NORMAL_PARAM:
			// Templates that already carry a query string get "&" and the others get "?", so only
			// one "?" separates the path from the query.
			if(tempUrl.contains("?")){
				tempUrl = tempUrl + "&" + appendParams;
			}else{
				tempUrl = tempUrl + "?" + appendParams;
			}
			// This is a plain substring test, so any occurrence of "deviceId", such as a filled
			// deviceId=%s slot, prevents a second one from being appended.
			if(!tempUrl.contains("deviceId")){
				tempUrl = tempUrl+"&deviceId="+SystemUtil.getIMEI();
			}
			// Signing comes after every other parameter so the hash covers them; a parameter added
			// after this point would fall outside the signature.
			if(URL_COMBINE_CIPHER_PARAM == combinaType){
				tempUrl = tempUrl + "&stoken=" + getStokenString(tempUrl);
			}		
			break;
		default:
			break;
		}
		
		return tempUrl;
	}
	
	/**
	 * Follows the same steps as combianUrlParams, except that in cipher mode the stoken also binds
	 * the request body: it is computed over the URL followed by the md5 of postData.
	 */
	public static String combianUrlParamsWithData(String oringinalUrl,String postData,String[] params,int combinaType){
		String tempUrl = oringinalUrl;
		if(params != null && params.length > 0){
			tempUrl = String.format(oringinalUrl, params);
		}
		String appendParams = urlAppendNormalParams();
		switch(combinaType){
		case URL_COMBINE_CIPHER_PARAM:
		case URL_COMBINE_NORMAL_PARAM:
			if(tempUrl.contains("?")){
				tempUrl = tempUrl + "&" + appendParams;
			}else{
				tempUrl = tempUrl + "?" + appendParams;
			}
			if(!tempUrl.contains("deviceId")){
				tempUrl = tempUrl+"&deviceId="+SystemUtil.getIMEI();
			}
			if(URL_COMBINE_CIPHER_PARAM == combinaType){
				// postData is hashed only in cipher mode; in normal mode it has no effect on the
				// URL.
				postData = CommonUtil.md5String(postData);
				tempUrl = tempUrl + "&stoken=" + getStokenString(tempUrl+postData);
			}		
			break;
		default:
			break;
		}
		
		return tempUrl;
	}
	
	/**
	 * Builds the fixed parameters appended to every combined URL; AppVersion carries
	 * getVersionName and is left out whenever getAppVersion returns null.
	 */
	public static String urlAppendNormalParams(){
		String params = "AppName=zaiwuxiang&AppOS=android";
		if(SystemUtil.getAppVersion() != null){
			params += ("&AppVersion=" + SystemUtil.getVersionName());
		}
		return params;
	}
}
