/*
 * Builds request URLs for a ringtone service, sends them through HttpRequester, and turns the JSON
 * replies into the app's ringtone, category, pack, banner and result-code objects. Most fetch
 * methods follow the same path: read a base URL from ConfigManager by key and append query
 * parameters. When CarrierUtil reports "unc", they first call checkUnicomToken and switch to a
 * token-bearing variant of the URL. They return null when there is no response or no content, and
 * otherwise a parsed object. Many of them also write the shared preference
 * RINGTON_UNC_TOKEN_IS_FAILURE from the reply's oldCode. The device fields are filled lazily by
 * the two statistics methods and then reused by later calls on the same instance.
 */
package com.zaltatro.ringtone.request;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.business.unicom.UnicomTokenFetcher;
import com.zaltatro.common.business.unicom.UnicomAccount;
import com.zaltatro.common.business.unicom.device.SimUtil;
import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.StatisBuilder;
import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.preferences.CommonPreferences;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.common.statistics.entity.StatisData;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.utils.StringUtil;
import static com.zaltatro.ringtone.app.RingtoneApi.*;
import com.zaltatro.ringtone.entity.BannerGroup;
import com.zaltatro.ringtone.entity.BannerInfo;
import com.zaltatro.ringtone.entity.CategoryBean;
import com.zaltatro.ringtone.entity.CategoryList;
import com.zaltatro.ringtone.entity.PackRingResponse;
import com.zaltatro.ringtone.entity.RingtoneBeanCode;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.util.DateUtil;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.RingtoneUtil;
import com.zaltatro.ringtone.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取服务器数据API
 */
public class RingtoneApi {

	/**
	 * Device and app descriptors used only by the statistics methods. Each starts as null or -1
	 * and is filled on first use, so one instance keeps them across calls instead of querying
	 * RingtoneUtil every time.
	 */
	String imei = null;
	int platformId = -1;//平台标识
	String channelId = null;//渠道标识
	String model = null;//机型
	String screenSize = null;//屏幕宽高
	String apiVersion = null;//API版本
	String appVersion = null;//APP版本
	/**
	 * Unlike the other descriptors, netType is re-read on every statistics call rather than
	 * cached.
	 */
	int netType = -1;//网络类型
	String mid = null;//移动设备MID
	String uuid = null;//设备识别值
	/**
	 * Digest computed once at construction and used as the leading part of the kgsign value in
	 * sendStatisticsV3.
	 */
	String md5Key = RingtoneUtil.md5("YOUR_SIGN_KEY");//签名用的密钥摘要
	
	/**
	 * 获取会员信息
	 * @param mContext 
	 * @param headers
	 * @return
	 */
	public RingtoneBeanCode getMemberInfo(Context mContext,Header[] headers){
		// The member query always carries pid=1 and has no carrier-specific variant, unlike most
		// other fetch methods here.
		String url = ConfigManager.getInstance().getUrl(QUERY_MEMBER) + "?pid=1";
		ResponsePackage responsePacakge = null;
		try {
			// Any exception from the request is swallowed, which leaves responsePacakge null and
			// makes the method return null. Callers therefore cannot tell a network failure from
			// missing content.
			responsePacakge = HttpRequester.request(url, null, "GET", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		RingtoneBeanCode mOrderMessageColorRingtoneBean;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();
			if(res == null)
				return null;
			else{
				mOrderMessageColorRingtoneBean = new RingtoneBeanCode();
				try {		
					// If parsing fails partway, the bean is still returned, holding only the
					// fields set before the failure. For example, a reply lacking resMsg yields a
					// bean with a code but no message.
					JSONObject jsonObject = new JSONObject(res);
					String resCode = jsonObject.getString("resCode");
					String resMsg = jsonObject.getString("resMsg");
					mOrderMessageColorRingtoneBean.setCode(resCode);
					mOrderMessageColorRingtoneBean.setMessage(resMsg);
					// memLevel is read only on success or for either of the two listed result
					// codes; for any other code the member type stays unset. A missing response or
					// memInfo object throws and is caught, which leaves the code and message
					// already set.
					if(mOrderMessageColorRingtoneBean.isSuccess()||resCode.equals("100007")||resCode.equals("100008")){
						String memLevel = jsonObject.getJSONObject("response").getJSONObject("memInfo")
								.getString("memLevel");
						mOrderMessageColorRingtoneBean.setMemberType(memLevel);
					}
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return mOrderMessageColorRingtoneBean;
	}
	
	/**
	 * 提交会员开通请求
	 * @param mContext
	 * @param headers
	 * @return
	 */
	public RingtoneBeanCode openMember(Context mContext, Header[] headers){
		// The request is a POST with no body; all parameters travel in the query string
		// (t=1&pid=1).
		String url = ConfigManager.getInstance().getUrl(OPEN_MEMBER) + "?t=1&pid=1";
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "POST", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		RingtoneBeanCode mOrderMessageColorRingtoneBean;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();
			if(res == null)
				return null;
			else{
				// Only the result code and message are kept; the reply carries nothing else that
				// this method reads.
				mOrderMessageColorRingtoneBean = new RingtoneBeanCode();
				try {		
					JSONObject jsonObject = new JSONObject(res);
					String resCode = jsonObject.getString("resCode");
					String resMsg = jsonObject.getString("resMsg");
					mOrderMessageColorRingtoneBean.setCode(resCode);
					mOrderMessageColorRingtoneBean.setMessage(resMsg);
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return mOrderMessageColorRingtoneBean;
	}
	
	
	/**
	 * 获取默认铃音信息，未返回用户状态时为9
	 * @param mContext
	 * @param headers
	 * @return
	 */
	public RingtoneBeanCode getDefaultRingInfo(Context mContext, Header[] headers){
		// The default URL is used for every carrier except "unc", which replaces it entirely and
		// drops pid=1 in favour of t=2 and the current token.
		String url = ConfigManager.getInstance().getUrl(QUERY_DEFAULT_RING) + "?pid=1";
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
			// The token must be ensured before the URL is built, because getToken is read during
			// the string concatenation on the next line.
			checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(QUERY_DEFAULT_RING) + "?t=2&token="+UnicomAccount.getInstance().getToken();
		}
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "GET", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		RingtoneBeanCode mOrderMessageColorRingtoneBean;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();
			if(res == null)
				return null;
			else{
				mOrderMessageColorRingtoneBean = new RingtoneBeanCode();
				try {		
					JSONObject jsonObject = new JSONObject(res);
					String resCode = jsonObject.getString("resCode");
					String resMsg = jsonObject.getString("resMsg");
					mOrderMessageColorRingtoneBean.setCode(resCode);
					
					// optString returns an empty string when oldCode is absent, so a reply without
					// oldCode sets the flag to false. Only the two listed values set it to true.
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					
					mOrderMessageColorRingtoneBean.setMessage(resMsg);
					// 9 is set first so that it remains the open state when the reply has no
					// response field or when reading userStatus fails.
					mOrderMessageColorRingtoneBean.setOpenState(9);
					
					// The response is read as text and parsed again, so a missing or empty
					// response skips the userStatus lookup instead of throwing.
					if (!TextUtils.isEmpty(jsonObject.optString("response"))) {
						mOrderMessageColorRingtoneBean.setOpenState(new JSONObject(jsonObject.getString("response"))
								.getInt("userStatus"));
					}
	
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return mOrderMessageColorRingtoneBean;
	}
	
	
	/**
	 * 获取彩铃状态
	 * @param mContext
	 * @param headers
	 * @return
	 */
	public RingtoneBeanCode getColorRingStatus(Context mContext, Header[] headers){
		// Same URL scheme as getDefaultRingInfo, but this status query is sent as a POST.
		String url = ConfigManager.getInstance().getUrl(IS_OPEN) + "?pid=1";
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
			checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(IS_OPEN) + "?t=2&token="+UnicomAccount.getInstance().getToken();
		}
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "POST", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		RingtoneBeanCode mRingtoneBeanCode;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();
			if(res == null)
				return null;
			else{
				mRingtoneBeanCode = new RingtoneBeanCode();
				try {		
					JSONObject jsonObject = new JSONObject(res);
					String resCode = jsonObject.getString("resCode");
					String resMsg = jsonObject.getString("resMsg");
					mRingtoneBeanCode.setCode(resCode);
					// The token flag is written on every parsed reply, whichever carrier made the
					// call, so a later non-"unc" reply also resets it to false.
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					mRingtoneBeanCode.setMessage(resMsg);
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return mRingtoneBeanCode;
	}
		
	

	/**
	 * 获取彩铃订购url
	 * @param mContext
	 * @param headers
	 * @param musicid
	 * @return
	 */
	public RingtoneBeanCode getOrderUrl(Context mContext,Header[] headers,String musicid) throws ConnectTimeoutException, IOException,
			JSONException {
		// Although checked exceptions are declared, the request and parsing errors are caught
		// inside, so the declared ones do not escape from the code shown.
		RingtoneBeanCode mOrderColorRingtonebean = null;
		String url = ConfigManager.getInstance().getUrl(ORDER_RING) + "?ringId="+musicid+"&pid=1";
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
			checkUnicomToken();
			// The "unc" variant also appends the IMSI read from SimUtil, which getOrderPage leaves
			// out of an otherwise identical URL.
			url = ConfigManager.getInstance().getUrl(ORDER_RING) + "?ringId="+musicid+"&t=2&token="
					+UnicomAccount.getInstance().getToken()+"&IMSI="+SimUtil.getImsi();
		}
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "POST", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();	
			if(res == null)
				return null;
			else{
				try {		
					// The bean is created inside the try, so that the catch below can discard it.
					mOrderColorRingtonebean = new RingtoneBeanCode();
					JSONObject jsonObject = new JSONObject(res);
					String resCode = jsonObject.getString("resCode");
					String resMsg = jsonObject.getString("resMsg");
					mOrderColorRingtonebean.setCode(resCode);
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					mOrderColorRingtonebean.setMessage(resMsg);
				}catch (Exception e1) {
					// Unlike the sibling methods, a parse failure here returns null rather than a
					// partially filled bean.
					mOrderColorRingtonebean = null;
				}
			}
		}
		return mOrderColorRingtonebean;
	}

	/**
	 * 获取彩铃订购页面
	 * @param mContext
	 * @param headers
	 * @param musicid
	 * @return
	 */
	public RingtoneBeanCode getOrderPage(Context mContext,Header[] headers,String musicid){
		// Same ORDER_RING endpoint and parameters as getOrderUrl, minus the IMSI for "unc" users.
		String url = ConfigManager.getInstance().getUrl(ORDER_RING) + "?ringId="+musicid+"&pid=1";
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
			checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(ORDER_RING) + "?ringId="+musicid+"&t=2&token="
					+UnicomAccount.getInstance().getToken();
		}
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "POST", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		RingtoneBeanCode mOrderColorRingtonebean;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();	
			if(res == null)
				return null;
			else{
				mOrderColorRingtonebean = new RingtoneBeanCode();
				try {		
					JSONObject jsonObject = new JSONObject(res);
					String resCode = jsonObject.getString("resCode");
					String resMsg = jsonObject.getString("resMsg");
					mOrderColorRingtonebean.setCode(resCode);
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					mOrderColorRingtonebean.setMessage(resMsg);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mOrderColorRingtonebean;
	}
	
	
	/**
	 * 获取铃音分类列表
	 * @param mContext
	 * @param pageIndex
	 * @param pageSize
	 * @param headers
	 * @return
	 */
	public CategoryList getCategoryList(Context mContext,int pageIndex, int pageSize,Header[] headers){
		
		String filename = mContext.getCacheDir()+"/colorclassifyringtone"+pageIndex+"_"+pageSize+"_"+".data";
		
		String url;
		// The slot list depends on the carrier. Its first value differs (12, 13 or 14), the rest
		// (4 and 6 to 11) are shared, and %20 encodes a space, so the server receives
		// space-separated lists. The t parameter is likewise "0 1", or "0 2" for "unc".
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("cmm")){
				url = ConfigManager.getInstance().getUrl(CATEGORY_LIST) + "?slot=12%204%206%207%208%209%2010%2011&t=0%201&pid=1";
		}else if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
				url = ConfigManager.getInstance().getUrl(CATEGORY_LIST) + "?slot=14%204%206%207%208%209%2010%2011&t=0%202&pid=1";
		}
		else{
				url = ConfigManager.getInstance().getUrl(CATEGORY_LIST) + "?slot=13%204%206%207%208%209%2010%2011&t=0%201&pid=1";
		}
		
		ResponsePackage responsePacakge = null;
		try{
			responsePacakge = HttpRequester.request(url, null, "GET", headers);
		}catch(Exception e1){
			e1.printStackTrace();
		}
		CategoryList mColorclassifyRingtoneResponse;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();
			if(res == null)
				return null;
			else{
				mColorclassifyRingtoneResponse = new CategoryList();
				try {		
					JSONObject jsonObject = new JSONObject(res);
					// The response object is read before resCode, so a reply without it aborts
					// parsing. The returned CategoryList then has neither a result code nor a
					// list.
					JSONObject jsonObject2 = jsonObject.getJSONObject("response");
					String resCode = jsonObject.getString("resCode");
					mColorclassifyRingtoneResponse.setResCode(resCode);
					if(mColorclassifyRingtoneResponse.isSuccess()){
						String resCounter = jsonObject.getString("resCounter");
						String resMsg = jsonObject.getString("resMsg");
						mColorclassifyRingtoneResponse.setResCounter(resCounter);

						mColorclassifyRingtoneResponse.setResMsg(resMsg);

						ArrayList<CategoryBean> list = new ArrayList<CategoryBean>();
						JSONArray jsonArray = jsonObject2.getJSONArray("categoryInfo");
						// Each entry has its own try, so a malformed category is skipped silently
						// while the others keep their order. For example, if entry 2 of 5 lacks
						// ctId, the list holds four beans.
						for(int i = 0; i < jsonArray.length(); i++)
							try {
								CategoryBean bean  = new CategoryBean();
								JSONObject Object = jsonArray.getJSONObject(i);
								int slotId = Object.getInt("slotId");//槽位Id
								int ctgId = Object.getInt("ctId");//分类Id
								String chartName = Object.getString("ctName");//分类名称
								String imageUrl = Object.getString("picUrl");//图片地址
								bean.setName(chartName);
								bean.setImageUrl(imageUrl);
								// ctgType is read inline, so a missing type also drops that entry
								// through the per-entry catch.
								bean.setType(Object.getInt("ctgType"));//分类类型
								bean.setChartCode(slotId);
								bean.setCategoryId(ctgId);
								list.add(bean);
							}catch (Exception e1) {
							}
						mColorclassifyRingtoneResponse.setList(list);
					}
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return mColorclassifyRingtoneResponse;
		
	}
	
	/**
	 * 获取分类下的铃音套装
	 * @param context
	 * @param pageIndex
	 * @param pageSize
	 * @param ctId 分类ID
	 * @param t 排序类型
	 * @return
	 */
	public synchronized PackRingResponse getPackRingList(Context context,int pageIndex , int pageSize , int ctId,String t,Header[] headers)throws ConnectTimeoutException, IOException, JSONException{
		PackRingResponse packRingResponse = new PackRingResponse();		
		// The page parameters are appended as given: p is the page index, pn the page size and t
		// the sort type. For example, ctId 5, t "1", page 2 and size 20 give
		// "ctgdetails?ctid=5&t=1&p=2&pn=20&pid=1".
		String URL = ConfigManager.getInstance().getUrl(SPECIAL_URL) + "ctgdetails?ctid="+ctId+"&t="+t+"&p="+pageIndex+"&pn="+pageSize+"&pid=1";
		
		
        String path_folder = context.getCacheDir() +
				"/packring_ctid_"+ctId+"_"+pageIndex+ "_"+t+".data";
        
		ResponsePackage responsePacakge = null;
		try{
			responsePacakge = HttpRequester.request(URL, null, "GET", headers);
		}catch (Exception e1) {
			e1.printStackTrace();
		}

		
		// No response at all yields null, so callers must check for null before reading the status
		// or list.
		if(responsePacakge == null){
			return null;
		}else{
			String res = responsePacakge.getContent();		
			   // Null or empty content also returns null rather than the status-0 object.
			   if(res == null||TextUtils.isEmpty(res)){
				   packRingResponse.setStatus(0);
				   return null;
			   }
		   
		   // From here on, JSON errors are not caught and propagate to the caller as
		   // JSONException.
		   JSONObject jsonObject = new JSONObject(res);     
		   String resCode = jsonObject.getString("resCode");
		   // Only the exact code "000000" counts as success; any other code returns the object
		   // with its default status and no list.
		   if(TextUtils.equals(resCode, "000000")){
			   packRingResponse.setStatus(1);
			   int resCounter = jsonObject.getInt("resCounter");  
			   packRingResponse.setCount(resCounter);    
			   String strResponse = jsonObject.getString("response");
			   if(!TextUtils.isEmpty(strResponse)){
				   JSONObject objResp = new JSONObject(strResponse);
				   String strsuiteInfo = objResp.getString("suiteInfo");
				   // getString renders a JSON null as the text "null", so both the empty and the
				   // "null" cases mean the response has no suites.
				   if(!TextUtils.isEmpty(strsuiteInfo)&&!TextUtils.equals(strsuiteInfo,"null")){
					   JSONArray jsonArray = objResp.getJSONArray("suiteInfo");
						int length = jsonArray.length();
						List<PackRingtone> ringtoneList = new ArrayList<PackRingtone>(length);
						for(int i = 0;i<length;i++){
							PackRingtone rList = new PackRingtone();
							List<Ringtone> mList = new ArrayList<Ringtone>();
							JSONObject jsonSuit =jsonArray.getJSONObject(i);
							
							rList.setSuiteId(jsonSuit.getInt("suiteId"));
							rList.setTitle(jsonSuit.getString("suiteName"));
							// remarks is required and trimmed; a suite without it throws out of
							// the whole call.
							rList.setMemo(jsonSuit.getString("remarks").trim());
							if(jsonSuit.has("playtimes")){
								rList.setPlayTimes(jsonSuit.getInt("playtimes"));
							}
							if(jsonSuit.has("hotOrNew")){
								rList.setTagType(jsonSuit.getInt("hotOrNew"));
							}
							// Packs parsed here get seq -1 and carry the category id they were
							// requested under.
							rList.setSeq(-1);
							rList.setCategoryId(ctId);
							
							// Each suite must contain all three nested ringtones. A missing key
							// throws and aborts the whole page, not just that suite.
							rList.setCallRingtone(parseRingtone(jsonSuit.getString("phonering")));
							rList.setSmsRingtone(parseRingtone(jsonSuit.getString("smsring")));
							rList.setAlarmRingtone(parseRingtone(jsonSuit.getString("alarmring")));
							
							ringtoneList.add(rList);
						}
						packRingResponse.setList(ringtoneList);	
				   }
				}
		   }
		}
		return packRingResponse;
	}
	
	/**
	 * Parses one ringtone JSON text into a Ringtone and gives it a local file path under the
	 * download directory. Null input returns null.
	 */
	private Ringtone parseRingtone(String res) throws JSONException {

		Ringtone ring = new Ringtone();

		if (res == null) {
			return null;
		} else {
			JSONObject jsonObject = new JSONObject(res);

			ring.setId(jsonObject.getString("ringId"));

			// The URL is kept only when it is present and not the text "null", so a JSON null
			// never becomes a "null" URL string.
			if (!TextUtils.isEmpty(jsonObject.optString("url"))
					&& !jsonObject.optString("url").equals("null")) {
				ring.setUrl(jsonObject.getString("url"));
			}
			ring.setSingerName(jsonObject.getString("singerName"));
			// Ringtones built from server data are always marked with source type 1.
			ring.setSourceType(1L);
			
			 if(jsonObject.has("playtimes")){
				 ring.setPlayTimes(jsonObject.getLong("playtimes"));
			 }

			ring.setTitle(jsonObject.getString("ringName").trim());
			ring.setExt(jsonObject.getString("ext"));
			
			// A duration that exists but cannot be read as an int falls back to 100. A missing
			// duration leaves the field at its default.
			if(jsonObject.has("duration")){
		      try {
				 ring.setDuration(jsonObject.getInt("duration"));
		      }catch(Exception e1){
		    	  ring.setDuration(100);
		      }
			}
			
			 if (!jsonObject.isNull("price")) {
			   ring.setPrice(jsonObject.getString("price"));
			 }
			
			 if (!jsonObject.isNull("type")) {
				 ring.setRbtType(jsonObject.getInt("type"));
			 }
			
			// crbtValidity is parsed by DateUtil and compared with the current time. A validity
			// already in the past resets rbtType to 0, overriding any type read just above.
			if (!jsonObject.isNull("crbtValidity")) {
		      ring.setValidity(jsonObject.getString("crbtValidity"));
		      //已过期则重置类型
		      if(System.currentTimeMillis()>DateUtil.parse(ring.getValidity()).getTime()){
		    	  ring.setRbtType(0);
		      }
			
			}
			// Quality 64 and pack type 1 are fixed for every pack ringtone parsed here.
			ring.setQuality(64);		
			ring.setPackType(1);
	    				
			// mkdirs also creates missing parent directories, so the download path exists before
			// FileUtil derives the file path from the root and the ringtone.
			File root=new File(Constants.RINGTONE_DOWNLOAD_DIR);
			if (!root.exists() ||!root.isDirectory()) { 	    	
		    	root.mkdirs(); 
			}
			
			File file=FileUtil.getRingtoneFile(root, ring);
			ring.setFilePath(file.getAbsolutePath());
		}
		return ring;
	}
	
	
	 
	/**
	 * 获取推荐槽位数据，并缓存各槽位的banner
	 * @param mContext
	 * @param headers
	 * @return
	 */
	public CategoryList getRecommendSlots(Context mContext,Header[] headers){
		
		String path_folder = mContext.getCacheDir() +
				"/RingtoneRecommendSlotData.data";
		
		// slot=1 asks only for the recommend slots; the carrier does not change this URL.
		String url = ConfigManager.getInstance().getUrl(CATEGORY_LIST) + "?slot=1&pid=1";
		ResponsePackage responsePacakge = null;
	    try{
				responsePacakge = HttpRequester.request(url, null, "GET", headers);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		CategoryList mColorclassifyRingtoneResponse;
		if(responsePacakge == null)
			return null;
		else{
			String res = responsePacakge.getContent();
			if(res == null)
				return null;
			else{
				mColorclassifyRingtoneResponse = new CategoryList();
				try {		
					JSONObject jsonObject = new JSONObject(res);
					JSONObject jsonObject2 = jsonObject.getJSONObject("response");
					String resCode = jsonObject.getString("resCode");
					mColorclassifyRingtoneResponse.setResCode(resCode);
					if(mColorclassifyRingtoneResponse.isSuccess()){
						String resCounter = jsonObject.getString("resCounter");
						String resMsg = jsonObject.getString("resMsg");
						mColorclassifyRingtoneResponse.setResCounter(resCounter);

						mColorclassifyRingtoneResponse.setResMsg(resMsg);

						ArrayList<CategoryBean> list = new ArrayList<CategoryBean>();
						// A null categoryInfo leaves the list empty, but the list is still set on
						// the result.
						if(!jsonObject2.isNull("categoryInfo")){
						JSONArray jsonArray = jsonObject2.getJSONArray("categoryInfo");
						for(int i = 0; i < jsonArray.length(); i++)
							try {
								CategoryBean bean  = new CategoryBean();
								JSONObject Object = jsonArray.getJSONObject(i);
								int slotId = Object.getInt("slotId");//槽位Id
								int ctgId = Object.getInt("ctId");//分类Id
								int ctgType = Object.getInt("ctgType");//分类类型
								String chartName = Object.getString("ctName");//分类名称
								String imageUrl = Object.getString("picUrl");//图片地址
								
								bean.setName(chartName);
								bean.setImageUrl(imageUrl);
								bean.setType(ctgType);
								bean.setChartCode(slotId);
								bean.setCategoryId(ctgId);
								
								// The bean is added before its banners are parsed. If banner
								// parsing then fails, the category stays in the list but no banner
								// file is saved for its slot.
								list.add(bean);
								
								//bgInfo 存入缓存，用于banner的展示
								BannerGroup mBanner = new BannerGroup();
				    			ArrayList<BannerInfo> mList = new ArrayList<BannerInfo>();//一个槽位可能返回多个Banner
								
								// bgInfo is required by getString, so an entry without it lands in
								// the catch; a JSON null shows up as the text "null".
								String strBgInfo  = Object.getString("bgInfo");
				    			if(!TextUtils.isEmpty(strBgInfo)&&!TextUtils.equals(strBgInfo,"null")){
				    				JSONArray jsonBgInfo = Object.getJSONArray("bgInfo");
				    				for(int j = 0; j<jsonBgInfo.length();j++){
				    					JSONObject js = jsonBgInfo.getJSONObject(j);
				    					BannerInfo banner = new BannerInfo();
				    					banner.setImageUrl(js.getString("picUrl"));//图片地址
				    					banner.setBannerId(js.getInt("bannerId"));
				    					banner.setDisplayOrder(js.getInt("position"));//图片排序索引
				    					banner.setType(js.getInt("behavid"));
				    					if(js.has("behurl")){
				    						banner.setBannerUrl(js.getString("behurl"));//跳转地址内容
				    					}
				    					banner.setTopicId(js.getInt("gotoId"));
				    					banner.setName(js.getString("behName"));
				    				
				    				    mList.add(banner);
				    				}
				    			}
				    			
				    			// Each slot's banners are saved under the key
				    			// "<slotId>_banner.data"; for example, slot 3 is stored as
				    			// "3_banner.data".
				    			if(mList.size()>0){
				    				mBanner.setCount(mList.size());
				    				mBanner.setBanners(mList);
				    				ToastUtil.saveObject(mContext, slotId+"_"+"banner.data", mBanner);
				    			}else{
				    			  //没有banner时存入空对象，表示数据为空
				    				mBanner.setCount(0);
				    				// The empty group carries count 0 and null banners, so readers
				    				// of the saved object should check the count before using the
				    				// list.
				    				mBanner.setBanners(null);
				    				ToastUtil.saveObject(mContext, slotId+"_"+"banner.data", mBanner);
				    			}

							}catch (Exception e1) {
								// Skipping here drops the rest of that entry's banner work;
								// earlier entries and their saved banners are unaffected.
								continue;
							}
						}
						mColorclassifyRingtoneResponse.setList(list);
						
					}
		
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return mColorclassifyRingtoneResponse;
		
	}
	
	
	/***
	 * 获取分类铃音
	 * @param context
	 * @param t
	 * @param ctid
	 * @param pageIndex
	 * @param pageSize
	 * @param headers
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public RingtoneListResponse getCategoryRingtones(Context context,String t,int ctid, int pageIndex, int pageSize,Header[] headers)throws IOException, JSONException{
		// The response object is created first and always returned, even when the request fails,
		// so this method never returns null.
		RingtoneListResponse ringResponse = new RingtoneListResponse();
		String URL = ConfigManager.getInstance().getUrl(SPECIAL_URL) + "ctgdetails?ctid="+ctid+"&t="+t+"&p="+pageIndex+"&pn="+pageSize+"&pid=1";
		
		
        String path_folder = context.getCacheDir() +
				"/ctid_"+ctid+"_"+pageIndex+ "_"+".data";
        
		ResponsePackage responsePacakge = null;
		try{
			responsePacakge = HttpRequester.request(URL, null, "GET", headers);
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		// When there is no response, the object comes back with its default status, whereas
		// getCategoryDetail returns null in that case.
		if(responsePacakge != null){
			String res = responsePacakge.getContent();	
			   if(res == null){
				   ringResponse.setStatus(0);
			   }else{
				   
					   JSONObject jsonObject = new JSONObject(res);
					   String resCode = jsonObject.getString("resCode");
					   if(TextUtils.equals(resCode, "000000")){
						   ringResponse.setStatus(1);
						   int resCounter = jsonObject.getInt("resCounter");  
						   ringResponse.setCount(resCounter);    
						   String strResponse = jsonObject.getString("response");
						   if(!TextUtils.isEmpty(strResponse)){
							   JSONObject objResp = new JSONObject(strResponse);
							   // A null or empty musicInfo returns the object with status and
							   // count set but no ringtone list.
							   if(objResp.isNull("musicInfo")||TextUtils.isEmpty(objResp.getString("musicInfo"))){
								   return ringResponse;
							   }
							   JSONArray jsonArray = objResp.getJSONArray("musicInfo");
								int length = jsonArray.length();
								List<Ringtone> ringtoneList = new ArrayList<Ringtone>(length);
								for(int i = 0;i<length;i++){
									JSONObject object =jsonArray.getJSONObject(i);
									Ringtone ring = new Ringtone();
									ring.setId(object.getString("ringId"));
									ring.setSingerName(object.getString("singerName"));
									ring.setSourceType(1L);
									ring.setTitle(object.getString("ringName").trim());
									ring.setExt(object.getString("ext"));
									// duration and hotOrNew are read with getInt, so a missing or
									// non-numeric value throws out of the whole call.
									ring.setDuration(object.getInt("duration"));
									ring.setMarkType(object.getInt("hotOrNew"));
									
									if (!TextUtils.isEmpty(object.optString("url"))
				    	        			&& !object.optString("url").equals("null")) {
				    	        		ring.setUrl(object.getString("url"));
				    	        	}
				    				
				    				ring.setQuality(64);
				    				ring.setPlayTimes((long) object.getInt("playtimes"));
				    				ring.setRbtType(object.getInt("type"));
				    				ring.setPrice(object.getString("price"));
				    				if(!object.isNull("crbtValidity")){
				    					ring.setValidity(object.getString("crbtValidity"));
				    					// The same expiry rule as parseRingtone applies: a past
				    					// validity date resets rbtType to 0.
				    					if(System.currentTimeMillis()>DateUtil.parse(ring.getValidity()).getTime()){

				    						ring.setRbtType(0);
				    					}
				    				
				    				}
				    				
				    				File root=new File(Constants.RINGTONE_DOWNLOAD_DIR);
				    	    		if (!root.exists() ||!root.isDirectory()) { 	    	
				    	    	    	// mkdir creates only the last path element, unlike the
				    	    	    	// mkdirs call in parseRingtone.
				    	    	    	root.mkdir(); 
				    	    		}
				    	    
				    	    		ring.setFilePath(FileUtil.getRingtoneFile(root, ring).getAbsolutePath());
									
									ringtoneList.add(ring);
								}
								ringResponse.setRingtones(ringtoneList);
						   }
					   }	  			   
			   }
		}
		return ringResponse;
	}
 
	/***
	 * 获取分类数据
	 * @param context
	 * @param t
	 * @param ctId 表示分类Id
	 * @param pageIndex 页数
	 * @param pageSize 页面条数
	 * @param headers
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public RingtoneListResponse getCategoryDetail(Context context,String t,int ctId, int pageIndex, int pageSize ,Header[] headers)throws IOException, JSONException{
		// Builds the same URL as getCategoryRingtones but returns null, not an empty object, when
		// the request or its content is missing.
		RingtoneListResponse ringResponse = new RingtoneListResponse();
		
		String URL = ConfigManager.getInstance().getUrl(SPECIAL_URL) + "ctgdetails?ctid="+ctId+"&t="+t+"&p="+pageIndex+"&pn="+pageSize+"&pid=1";
		
		
        String path_folder = context.getCacheDir() +
				"/ctid_"+ctId+"_"+pageIndex+ "_"+".data";
        
		ResponsePackage responsePacakge = null;
		try{
			responsePacakge = HttpRequester.request(URL, null, "GET", headers);
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		if(responsePacakge == null){
			ringResponse.setStatus(0);
			return null;
		}
		   String res = responsePacakge.getContent();		
		   if(res == null){
			   ringResponse.setStatus(0);
			   return null;
		   } 			   
		   JSONObject jsonObject = new JSONObject(res);     
		   String resCode = jsonObject.getString("resCode");
		   if(TextUtils.equals(resCode, "000000")){
			   ringResponse.setStatus(1);
			   int resCounter = jsonObject.getInt("resCounter");  
			   ringResponse.setCount(resCounter);    
			   String strResponse = jsonObject.getString("response");
			   if(!TextUtils.isEmpty(strResponse)){
				   JSONObject objResp = new JSONObject(strResponse);
				   // Only the text "null" ends the parse early. A missing musicInfo key throws
				   // JSONException to the caller.
				   if(TextUtils.equals(objResp.getString("musicInfo"),"null")){
					   return ringResponse;
				   }
				   JSONArray jsonArray = objResp.getJSONArray("musicInfo");
					int length = jsonArray.length();
					List<Ringtone> ringtoneList = new ArrayList<Ringtone>(length);
					for(int i = 0;i<length;i++){
						JSONObject object =jsonArray.getJSONObject(i);
						Ringtone ring = new Ringtone();
						ring.setId(object.getString("ringId"));
						ring.setSingerName(object.getString("singerName"));
						ring.setSourceType(1L);
						ring.setTitle(object.getString("ringName").trim());
						ring.setExt(object.getString("ext"));
						// duration is read as text so that a JSON null becomes 0 instead of
						// throwing. A non-numeric value still throws NumberFormatException from
						// parseInt.
						String duration = object.getString("duration");
						ring.setMarkType(object.getInt("hotOrNew"));
						if(duration!=null&&!duration.equals("null")){
						    ring.setDuration(Integer.parseInt(duration));
						}else{
							ring.setDuration(0);
						}
						
						if (!TextUtils.isEmpty(object.optString("url"))
	    	        			&& !object.optString("url").equals("null")) {
	    	        		ring.setUrl(object.getString("url"));
	    	        	}
	    				ring.setQuality(64);
	    				ring.setPlayTimes((long) object.getInt("playtimes"));
	    				ring.setRbtType(object.getInt("type"));
	    				ring.setPrice(object.getString("price"));

	    				if(!object.isNull("crbtValidity")){
	    					ring.setValidity(object.getString("crbtValidity"));
	    					if(System.currentTimeMillis()>DateUtil.parse(ring.getValidity()).getTime()){

	    						ring.setRbtType(0);
	    					}
	    				
	    				}
	    				
	    				File root=new File(Constants.RINGTONE_DOWNLOAD_DIR);
	    	    		if (!root.exists() ||!root.isDirectory()) { 	    	
	    	    	    	root.mkdir(); 
	    	    		}
	    	    
	    	    		ring.setFilePath(FileUtil.getRingtoneFile(root, ring).getAbsolutePath());
						
						ringtoneList.add(ring);
					}
					ringResponse.setRingtones(ringtoneList);
			   }
		   }

		return ringResponse;
	}
	
	/***
	 * 按地址获取铃音列表，并上报请求耗时
	 * @param context
	 * @param URL
	 * @param headers
	 * @return
	 * @throws Exception
	 */
	public RingtoneListResponse getRingtoneList(Context context, String URL,Header[] headers) throws Exception {

	     // Request errors are not caught here; they propagate through the declared throws
	     // Exception.
	     ResponsePackage responsePacakge = HttpRequester.request(URL, null, "GET", headers);
	     String res = responsePacakge.getContent();
	     RingtoneListResponse ringResponse = new RingtoneListResponse();
	     // The request timing is reported as a statistic of type 100303, with result 1 when
	     // content arrived and 0 otherwise. This happens before parsing, so it is sent even if
	     // parsing later fails.
	     RequestTiming requestDelay = responsePacakge.getRequestTiming();
	        if(requestDelay!=null){
	        		Logger.debug("dev_rd", "2---"+requestDelay.toString());
	        		StatisData data = new StatisData();
	        		data.setTiming(requestDelay.getDns(), requestDelay.getNetConnect(), requestDelay.getDataRecv(), requestDelay.getDataSend());
	        		data.setType(100303);
	        		data.setResult(res!=null?1:0);
	        		StatisSender.send(StatisBuilder.build(context, data));
	        } 
	     if(res !=null){	        	 
	    	 JSONObject jsonObject = new JSONObject(res);
	    	 String resCode = jsonObject.getString("resCode");
	    	 if(TextUtils.equals(resCode, "000000")){
	    		 ringResponse.setStatus(1);
	    		 // nextPage is required and stored so that the caller can request the following
	    		 // page by passing it back as URL.
	    		 ringResponse.setNextPageUrl(jsonObject.getString("nextPage"));
	    		 ringResponse.setCount(jsonObject.getInt("resCounter"));
	    		 String strResponse = jsonObject.getString("response");
	    		 if(!TextUtils.isEmpty(strResponse)){
	    			 JSONObject objResp = new JSONObject(strResponse);
	    			 if(TextUtils.equals(objResp.getString("musicInfo"),"null")){
	    				 return ringResponse;
	    			 }
	    			 JSONArray jsonArray = objResp.getJSONArray("musicInfo");
	    			 int length = jsonArray.length();
	    			 List<Ringtone> ringtoneList = new ArrayList<Ringtone>(length);
	    				for(int i = 0;i<length;i++){
	    					JSONObject object =jsonArray.getJSONObject(i);
	    					Ringtone ring = new Ringtone();
	    					ring.setId(object.getString("ringId"));
	    					ring.setSingerName(object.getString("singerName"));
	    					ring.setSourceType(1L);
	    					ring.setTitle(object.getString("ringName").trim());
	    					ring.setExt(object.getString("ext"));
	    					String duration = object.getString("duration");
	    					if(duration!=null&&!duration.equals("null")){
	    					    ring.setDuration(Integer.parseInt(duration));
	    					}else{
	    						ring.setDuration(0);
	    					}
	    					
	    					if (!TextUtils.isEmpty(object.optString("url"))
	    	        			&& !object.optString("url").equals("null")) {
	    	        		ring.setUrl(object.getString("url"));
	    	        	}
	    					ring.setQuality(64);
	    					ring.setPlayTimes((long) object.getInt("playtimes"));
	    					ring.setRbtType(object.getInt("type"));
	    					ring.setPrice(object.getString("price"));
	    					// Ringtones from this list keep the raw validity text: no expiry reset
	    					// is applied and no file path is set, unlike in getCategoryDetail.
	    					ring.setValidity(object.getString("crbtValidity"));
	    					ringtoneList.add(ring);
	    				}			
	    			ringResponse.setRingtones(ringtoneList);
	    			
	    		 }
	    	 }
	     }
	     return ringResponse;
	}
	
	
	/***
	 * 按地址获取铃音或歌曲列表
	 * @param context
	 * @param URL
	 * @param headers
	 * @return
	 */
	public RingtoneListResponse getSongList(Context context, String URL, Header[] headers) {

		// All request and JSON errors are caught, so this method never throws. Without a response
		// it returns an empty object with its default status.
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(URL, null, "GET", headers);
		} catch (Exception e) {
			e.printStackTrace();		
		}
		
		RingtoneListResponse ringResponse = new RingtoneListResponse();
		if (responsePacakge != null) {
			
			String res = responsePacakge.getContent();
			
			if(res != null){

			try {
				JSONObject jsonObject = new JSONObject(res);
				String resCode = jsonObject.getString("resCode");
				if (TextUtils.equals(resCode, "000000")) {
					ringResponse.setStatus(1);
					ringResponse.setNextPageUrl(jsonObject.getString("nextPage"));
					ringResponse.setCount(jsonObject.getInt("resCounter"));
					String strResponse = jsonObject.getString("response");
					if (!TextUtils.isEmpty(strResponse)) {
						JSONObject objResp = new JSONObject(strResponse);
						JSONArray jsonArray = null;
						// ringInfo takes priority. songInfo is used only when ringInfo is absent
						// or empty, so the same parser serves both ringtone and song lists.
						if (!TextUtils.isEmpty(objResp.optString("ringInfo"))) {
							jsonArray = objResp.getJSONArray("ringInfo");
						} else if (!TextUtils
								.isEmpty(objResp.optString("songInfo"))) {
							jsonArray = objResp.getJSONArray("songInfo");
						}
						// When neither array is present, the method returns null even though the
						// status and count were already set.
						if (jsonArray == null) {
							return null;
						}
						int length = jsonArray.length();
						List<Ringtone> ringtoneList = new ArrayList<Ringtone>(
								length);
						for (int i = 0; i < length; i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							Ringtone ring = new Ringtone();
							ring.setId(object.getString("ringId"));
							ring.setSingerName(object.getString("singerName"));
							ring.setSourceType(1L);
							// The title comes from ringName or else songName; when both are empty,
							// the title stays unset.
							if (!TextUtils.isEmpty(object.optString("ringName"))) {
								ring.setTitle(object.getString("ringName").trim());
							} else if (!TextUtils.isEmpty(object
									.optString("songName"))) {
								ring.setTitle(object.getString("songName").trim());
							}
							ring.setExt(object.getString("ext"));
							String duration = object.getString("duration");
							if (duration != null && !duration.equals("null")) {
								ring.setDuration(Integer.parseInt(duration));
							} else {
								ring.setDuration(0);
							}

							if (!TextUtils.isEmpty(object.optString("url"))
									&& !object.optString("url").equals("null")) {
								ring.setUrl(object.getString("url"));
							}
							ring.setQuality(64);
							ring.setPlayTimes((long) object.getInt("playtimes"));
							// rbtType starts at 1 for every entry. For "unc" it is replaced by 2
							// when isTong is true and 0 otherwise, and a missing isTong throws
							// JSONException, which leaves the list unset.
							ring.setRbtType(1);

							// The carrier check here is case-sensitive, unlike the
							// equalsIgnoreCase checks in the fetch methods.
							if (CarrierUtil.getCarrierCode(context).equals("unc")) {
								if (object.getBoolean("isTong")) {
									ring.setRbtType(2);
									
								}else {
									ring.setRbtType(0);
								}
								
							}

							ring.setPrice(object.getString("price"));
							// Validity is stored without the expiry check, so rbtType keeps the
							// value chosen above.
							ring.setValidity(object.getString("crbtValidity"));
							ringtoneList.add(ring);
						}
						ringResponse.setRingtones(ringtoneList);

					}
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
					
		}

	}
		
		return ringResponse;   

	}
	
	/**
	 * 获取已订购的彩铃
	 * @param mContext
	 * @param headers
	 * @return
	 */
	public ColorRingtone getOrderedColorRingtone(Context mContext, Header[] headers) {
		// Uses the same endpoint and URL scheme as getDefaultRingInfo, but maps the reply into a
		// single ColorRingtone.
		ColorRingtone mOrderedColorRingtoneBean = null;
		String url = ConfigManager.getInstance().getUrl(QUERY_DEFAULT_RING) + "?pid=1";
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
			checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(QUERY_DEFAULT_RING) + "?t=2&token="+UnicomAccount.getInstance().getToken();
		}
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "GET", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(responsePacakge == null)
			return null;
		else{
			String res = null;
			try{
			    // The content read has its own catch, so any failure there is treated like missing
			    // content and yields null.
			    res = responsePacakge.getContent();
			}catch(Exception e1){}
			if(res != null){
				mOrderedColorRingtoneBean = new ColorRingtone();
				try {	
					JSONObject jsonObject = new JSONObject(res);
	                String resCode = jsonObject.getString("resCode");
				    String resMsg = jsonObject.getString("resMsg");
					
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					mOrderedColorRingtoneBean.setResCode(resCode);
					mOrderedColorRingtoneBean.setResMsg(resMsg);
					
					// Every loop pass writes to the same object, so the last entry in ringInfo
					// wins. With two entries, the returned fields are those of the second.
					if(mOrderedColorRingtoneBean.isSuccess()){
						JSONObject jsonObject2 = jsonObject.getJSONObject("response");
						JSONArray jsonArray = jsonObject2.getJSONArray("ringInfo");
						for(int i =0;i<jsonArray.length();i++){
							JSONObject jsonObject3  = jsonArray.getJSONObject(i);	
							String singerName = "";
							// Each field falls back to an empty string when it is absent or empty,
							// so the returned object never holds the text of a missing key.
							if (!TextUtils.isEmpty(jsonObject3.optString("singerName"))) {
								singerName = jsonObject3.getString("singerName");
							}
							String toneName = "";
							if (!TextUtils.isEmpty(jsonObject3.optString("ringName"))) {
							    toneName = jsonObject3.getString("ringName");
							}
							String toneValidDay = "";
							if (!TextUtils.isEmpty(jsonObject3.optString("crbtValidity"))) {
								toneValidDay = jsonObject3.getString("crbtValidity");
							}
							String ringID = "";
							if (!TextUtils.isEmpty(jsonObject3.optString("ringId"))) {
							     ringID = jsonObject3.getString("ringId");
							}
							mOrderedColorRingtoneBean.setSingerName(singerName);
							mOrderedColorRingtoneBean.setName(toneName);
							mOrderedColorRingtoneBean.setValidity(toneValidDay);
							mOrderedColorRingtoneBean.setRingId(ringID);
						}
					}
				}catch (Exception e1) {
					e1.printStackTrace();
					// Any parse failure discards the partly filled object and returns null.
					mOrderedColorRingtoneBean = null;
				}
			}
		}
		return mOrderedColorRingtoneBean;     
	}
	
	
	
	/**
	 * 提交铃音操作，结果不处理
	 * @param context 
	 * @param ringtoneId
	 * @param type
	 * @param headers
	 * @return 总是0
	 */
	public int reportRingAction(Context context, String ringtoneId,String type,Header[] headers){
		new RingtoneListResponse();
		// The t value is passed through unchanged; the reply is ignored and the method always
		// returns 0.
		String url = ConfigManager.getInstance().getUrl(ADD_PLAY_TIMES) + "?ringId="+ringtoneId+"&t="+type+"&pid=1";
		try {
		    HttpRequester.request(url, null, "POST", headers);
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
		return 0;		
	}
	
	
	/**
	 * 上报铃音，结果不处理
	 * @param context
	 * @param ringtone
	 * @param headers
	 * @return 总是0
	 */
	public int reportRingtone(Context context,Ringtone ringtone,Header[] headers){
		new RingtoneListResponse();
		
		// For "unc" the URL switches to t=2 and drops pid=1. No token is added, and
		// checkUnicomToken is not called here.
		String URL = ConfigManager.getInstance().getUrl(CLICK_STATS) + "?ringId="+ringtone.getId()+"&t=1&pid=1";
		if(CarrierUtil.getCarrierCode(context).equals("unc")){
		    URL = ConfigManager.getInstance().getUrl(CLICK_STATS) + "?ringId="+ringtone.getId()+"&t=2";
		}
  		
	    try {
		    HttpRequester.request(URL, null, "POST", headers);
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
		return 0;		
	}
	
	
	/**
	 * 获取铃音信息列表
	 * @param mContext
	 * @param headers
	 * @return
	 */
	public ResponsePackage getRingInfoList(Context mContext,Header[] headers){
		
		// Returns the ResponsePackage itself, with the parsed ringtones attached to it, rather
		// than a separate result type.
		String url = ConfigManager.getInstance().getUrl(ORDER_LIST) + "?t=1&pid=1";
		if(CarrierUtil.getCarrierCode(mContext).equalsIgnoreCase("unc")){
		    checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(ORDER_LIST) + "?t=2&token="+UnicomAccount.getInstance().getToken();
		}
		
		ResponsePackage responsePacakge = null;
		try {
			responsePacakge = HttpRequester.request(url, null, "GET", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ResponsePackage mPlugIngResponse;
		if(responsePacakge == null){
			mPlugIngResponse = null;
		}else{ 
			
			String res = responsePacakge.getContent();
	
			if(res == null) {
				
				mPlugIngResponse = null;
			}else{
				// The same package object is returned, so callers get both the raw content and the
				// list set below.
				mPlugIngResponse = responsePacakge;
				
				try {				
					JSONObject jsonObject = new JSONObject(res);
					
					String resCode = jsonObject.getString("resCode");
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					jsonObject.getString("resMsg");
                    // On success, a null response or ringInfo still sets an empty list, so a
                    // successful return always carries a non-null ringtone list.
                    if(resCode.equals("000000")){
        				if(!jsonObject.isNull("response")){
                            JSONObject jsonObject2 = jsonObject.getJSONObject("response");
                            if(!jsonObject2.isNull("ringInfo")){
								JSONArray jsonArray = jsonObject2.getJSONArray("ringInfo");
								ArrayList<Ringtone> list = new ArrayList<Ringtone>();
								for(int i =0;i<jsonArray.length();i++){
									Ringtone mOrderedColorRingtoneBean  = new Ringtone();
									JSONObject jsonObject3  = jsonArray.getJSONObject(i);
									// price, singerName, ringId and ringName are required; the
									// other fields fall back to an empty string or 0 when absent.
									String price = jsonObject3.getString("price");
									String singerName = jsonObject3.getString("singerName");
									String toneID = jsonObject3.getString("ringId");
									String toneName = jsonObject3.getString("ringName");
									String ringUrl = "";
									if (!TextUtils.isEmpty(jsonObject3.optString("url"))
			    	        			&& !jsonObject3.optString("url").equals("null")) {
			    	        		ringUrl = jsonObject3.getString("url");
			    	        	}
									String ext = "";
									if (!TextUtils.isEmpty(jsonObject3.optString("ext"))) {
									    ext = jsonObject3.getString("ext");
									}
									if (!TextUtils.isEmpty(jsonObject3.optString("duration"))) {
									     jsonObject3.getString("duration");
									}
									String toneValidDay = "";
									if (!TextUtils.isEmpty(jsonObject3.optString("crbtValidity"))) {
										toneValidDay = jsonObject3.getString("crbtValidity");
									}
									int playTimes = 0;
									if (!TextUtils.isEmpty(jsonObject3.optString("playtimes"))) {
									     playTimes = jsonObject3.getInt("playtimes");
									}
									mOrderedColorRingtoneBean.setPrice(price);
									mOrderedColorRingtoneBean.setSingerName(singerName);
									mOrderedColorRingtoneBean.setId(toneID);
									mOrderedColorRingtoneBean.setTitle(toneName);
									mOrderedColorRingtoneBean.setUrl(ringUrl);
									mOrderedColorRingtoneBean.setValidity(toneValidDay);
									mOrderedColorRingtoneBean.setExt(ext);
									mOrderedColorRingtoneBean.setPlayTimes((long) playTimes);

									
									File root=new File(Constants.RINGTONE_DOWNLOAD_DIR);
									if(!root.exists() || !root.isDirectory()){
										root.mkdir();
									}
									// The file path is built from the title and id joined by "_",
									// with mp3 as the extension. toFileName replaces path
									// separators, so for example "A/B" with id "7" becomes
									// "A_B_7".
									mOrderedColorRingtoneBean.setFilePath(FileUtil.getFile(root,
											toFileName(toneName+"_"+toneID), "mp3").getAbsolutePath());
									
									list.add(mOrderedColorRingtoneBean);
								}

								mPlugIngResponse.setRingtones(list);
								
								}else{			
									
									mPlugIngResponse.setRingtones(new ArrayList<Ringtone>());
									
								}
						}else{
							       
							mPlugIngResponse.setRingtones(new ArrayList<Ringtone>());
						}
					} else {
						mPlugIngResponse.setRingtones(new ArrayList<Ringtone>());
						// The error code is parsed from resCode, so a non-numeric code throws into
						// the catch below and the method returns null.
						mPlugIngResponse.setErrorCode(Integer.parseInt(resCode));
					}

				} catch (Exception e1) {
					// Any JSON or number error discards the package and returns null, even though
					// the request succeeded.
					mPlugIngResponse = null;
				}
			}
		}
		return mPlugIngResponse;
	}
	
	
	/***
	 * 订购铃音
	 * @param id
	 * @param context
	 * @param headers
	 * @return
	 * @throws JSONException
	 */
	public RingtoneBeanCode orderRing(String id,Context context,Header[] headers) throws JSONException {
		RingtoneBeanCode result = null;
		RingtoneBeanCode ringtoneBeanCode = null;
		// Uses the ORDER_RING endpoint with t=1, or t=2 plus the token for "unc". JSON errors are
		// not caught and reach the caller.
		String url = ConfigManager.getInstance().getUrl(ORDER_RING) + "?ringId=" + id+"&t=1&pid=1";
		if(CarrierUtil.getCarrierCode(context).equals("unc")){
		    checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(ORDER_RING) + "?ringId=" + id+"&t=2&token="+UnicomAccount.getInstance().getToken();
		}
	    
		ResponsePackage responsePacakge = null;
		try{
			responsePacakge = HttpRequester.request(url, null,"POST", headers);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(responsePacakge != null){
			String res = responsePacakge.getContent();
			if(res != null){
				// Empty content leaves ringtoneBeanCode null, so the result is null in that case
				// as well.
				if(!TextUtils.isEmpty(res)){
				    ringtoneBeanCode = new RingtoneBeanCode();
					JSONObject jsonObject = new JSONObject(res);
					ringtoneBeanCode.setCode(jsonObject.getString("resCode"));
					
					if (!jsonObject.optString("oldCode").equals("40307")&&!jsonObject.optString("oldCode").equals("40308")) {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
					}else {
						CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", true);
					}
					
					ringtoneBeanCode.setMessage(jsonObject.getString("resMsg"));
				}
				result = ringtoneBeanCode;
			}
		}
		return result;
	}
	
	
	  /**
     * 打点统计
     */    
	public void sendStatistics(Context context,int stype ,int Itype){
    	
		// Each descriptor is looked up only while it is still null, so after the first call the
		// cached values are reused.
		if(imei == null){
			imei = RingtoneUtil.getImei(context);
		}
    	
		if(mid == null){
			mid = StringUtil.getMid(FileUtil.getDeviceId(context));
		}
		
		if(uuid == null)
		{
			uuid = CommonPreferences.getInstance().getUuid();
		}
		
    	// platformId becomes 20 when RingtoneUtil.isPlatformMatched is true and 0 otherwise. After
    	// the first call it is never -1 again, so it is not recomputed.
    	if(platformId==-1){
    		if(RingtoneUtil.isPlatformMatched(context)){
    		    platformId= 20;
    		}else{
    			platformId= 0;
    		}
    	}
    	if(channelId == null){
    		channelId = RingtoneUtil.getChannelId(context);
    	}
    	if(model == null){
    		model = RingtoneUtil.getModel(context);
    	}
    	if(screenSize == null){
    		screenSize = RingtoneUtil.getScreenSize(context);
    	}
    	if(apiVersion == null){
    		apiVersion = RingtoneUtil.getApiVersion(context);
    	}
    	if(appVersion == null){
    		appVersion = RingtoneUtil.getAppVersion(context);
    	}
    	
    	netType = RingtoneUtil.getNetType(context);
    	
    	
    	 HashMap<String,Object> hashMap = new HashMap<String,Object>();
    	 // The event type is fixed at 21; stype and Itype from the caller are sent as stype and
    	 // ltype.
    	 hashMap.put("type",21);
		hashMap.put("imei",imei);
		hashMap.put("platid",platformId);
		hashMap.put("cid",channelId);
		hashMap.put("model",model);
		hashMap.put("wh", screenSize);
		hashMap.put("apiver",apiVersion);
		hashMap.put("ver", appVersion);
    	hashMap.put("nettype",netType);
    	hashMap.put("stype",stype);
    	hashMap.put("ltype",Itype);
    	    	
    	hashMap.put("mid",mid);
    	
    	hashMap.put("uuid",uuid);
    	
    	String url =  ConfigManager.getInstance().getUrl(KPI_STATS);
    	ResponsePackage responsePacakge = new ResponsePackage();
    	// These branches only choose a log message for the given stype; they do not change what is
    	// sent.
    	if(stype==1){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"发送时间："+"每次启动铃声时");
    	}
    	if(stype==2){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"发送时间："+"每次点击播放时");
    	}
    	
    	if(stype==3){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"发送时间："+"通过一级界面的搜索ICON进入搜索界面时发");
    	}
    	if(stype==4){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"发送时间："+"点击设置铃声（一键设置算三次）");
    	}
    	if(stype==5){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"发送时间："+"每次进入铃声制作界面时");
    	}
    	if(stype==6){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"发送时间："+"点击下载时");
    	}
    	if(stype==7){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"首次安装/首次未成功发送，再进入铃声界面会继续发/未退出铃声从无网到有网时（只要有成功发送就不再发）");
    	}
    	if(stype==8){
    		Logger.debug("RingtoneStatis","地址Url:"+url+"stype="+stype+"ltype="+Itype+"除铃声制作界面外的每个点击都会发送一次）");
    	}
    	
		try {
			// Sent synchronously as a GET with the map as parameters and no headers, so this
			// method blocks the calling thread for the whole request.
			responsePacakge = HttpRequester.request(url, hashMap, "GET", null);
		} catch (Exception e) {
			e.printStackTrace();
		}   
		
		// The first-install flag is set only when the event is stype 7 and the request returned
		// HTTP status 200.
		if(responsePacakge != null && responsePacakge.getStatusCode() == 200 && stype==7){
			//发送成功，以后不再发
			RingtonePrefs.setFirstInstall(context, true);
		}
        	
    }
	
	
    /**
     * 打点统计，在新线程中发送
     */    
	
	public void sendStatisticsV3(final Context context,final int type,final int state,final String failReason){
		
    	if(appVersion == null){
    		    appVersion = RingtoneUtil.getAppVersion(context);
    	}
		
		// The network type is refreshed on every call, while the other descriptors keep their
		// first values.
		netType = RingtoneUtil.getNetType(context);
		
		
		if(platformId==-1){
    		if(RingtoneUtil.isPlatformMatched(context)){
    		    platformId= 20;
    		}else{
    			platformId= 0;
    		}
    	}
		
		if(imei == null){
			imei =  RingtoneUtil.getImei(context);
		}
    	
		if(mid == null){
			mid = StringUtil.getMid(FileUtil.getDeviceId(context));
		}
		
		if(uuid == null)
		{
			uuid = CommonPreferences.getInstance().getUuid();
		}
		
		// md5Key is recomputed only when it has been cleared, since the field initializer has
		// already set it.
		if(md5Key == null)
		{
			md5Key =  RingtoneUtil.md5("YOUR_SIGN_KEY");
		}
    	
    	
    	// The sign is the MD5 of md5Key followed by type, platformId, netType, appVersion and
    	// state, concatenated as text in that order. For example, type 100302, platformId 0,
    	// netType 1, version "2.0" and state 1 hash md5Key + "100302" + "0" + "1" + "2.0" + "1".
    	// Changing the order or the values breaks the match with the values sent.
    	String kgSign = RingtoneUtil.md5(md5Key+type+platformId+netType+appVersion+state);
		final HashMap<String,Object> hashMap = new HashMap<String,Object>();
		hashMap.put("type",type);
    	hashMap.put("state",state);
    	hashMap.put("ver", appVersion);
    	hashMap.put("net",netType);
    	hashMap.put("os",platformId);
    	hashMap.put("para",0);
    	hashMap.put("fs",failReason);
    	// uid is always put as null; failReason is sent unchanged as fs.
    	hashMap.put("uid",null);
		hashMap.put("Imei",imei);
    	    	
    	hashMap.put("kgsign",kgSign);
    	hashMap.put("mid",mid);
    	hashMap.put("uuid",uuid);
    	
    
    	final String url =  ConfigManager.getInstance().getUrl(REALTIME_STATS);
    
    	
    	
    	// The request runs on a new thread so that the caller does not wait. The map and the URL
    	// are built beforehand and captured as finals; the thread only logs and sends them.
    	new Thread(new Runnable() {		
			@Override
			public void run() {
		    	new ResponsePackage();
		    	
		    	// These branches only choose a log message for known type values; every type is
		    	// sent the same way.
		    	if(type==100302){
		    		Logger.debug("RingtoneStatis","地址Url:"+url+"type:"+type+"state:"+state+"fs:"+failReason+"发送时间："+"播放成功/播放失败");
		    	}
		    	if(type==100303){
		    		Logger.debug("RingtoneStatis","地址Url:"+url+"type:"+type+"state:"+state+"fs:"+failReason+"发送时间："+"点击搜索时发");
		    	}
		    	if(type==100301){
		    		Logger.debug("RingtoneStatis","地址Url:"+url+"type:"+type+"state:"+state+"fs:"+failReason+"发送时间:设置成功/失败（一键设置发三次）");
		    	}
				try {
					HttpRequester.request(url, hashMap, "GET", null);
				} catch (Exception e) {
					e.printStackTrace();
				}  				
     	}
      }).start();
	}
    
    
	/**
	 * 开通彩铃业务
	 * @param context
	 * @param headers
	 * @return 结果，无法连接时为null
	 */
	public RingtoneBeanCode openService(Context context, Header[] headers) {
		// An empty query makes postForCode build "?pid=1", or "?t=2&token=..." for "unc".
		return postForCode(context, OPEN, "", headers);
	}

	/**
	 * 设置默认彩铃
	 * @param context
	 * @param headers
	 * @param ringId
	 * @return 结果，无法连接时为null
	 */
	public RingtoneBeanCode setDefaultRingtone(Context context, Header[] headers, String ringId) {
		// The trailing "&" lets postForCode append its carrier suffix directly. For example,
		// ringId "42" gives "?ringId=42&pid=1".
		return postForCode(context, SET_DEFAULT_RING, "ringId=" + ringId + "&", headers);
	}

	/**
	 * 删除已订购的彩铃
	 * @param ringId
	 * @param context
	 * @param headers
	 * @return 结果，无法连接时为null
	 */
	public RingtoneBeanCode deleteColorRingtone(String ringId, Context context, Header[] headers) {
		// Same form as setDefaultRingtone, but it targets the DEL_RING endpoint.
		return postForCode(context, DEL_RING, "ringId=" + ringId + "&", headers);
	}

	/**
	 * 提交彩铃请求并读取结果码与提示，联通用户带上Token
	 */
	private RingtoneBeanCode postForCode(Context context, ConfigKey key, String query, Header[] headers) {
		// The query must be empty or end in "&", since the carrier suffix is appended without a
		// separator.
		String url = ConfigManager.getInstance().getUrl(key) + "?" + query + "pid=1";
		if (CarrierUtil.getCarrierCode(context).equalsIgnoreCase("unc")) {
			checkUnicomToken();
			url = ConfigManager.getInstance().getUrl(key) + "?" + query + "t=2&token=" + UnicomAccount.getInstance().getToken();
		}
		ResponsePackage responsePackage;
		try {
			responsePackage = HttpRequester.request(url, null, "POST", headers);
		} catch (Exception e) {
			// Any request exception yields null; the result object is created only after content
			// has arrived.
			return null;
		}
		if (responsePackage.getContent() == null) {
			return null;
		}
		RingtoneBeanCode result = new RingtoneBeanCode();
		try {
			JSONObject jsonObject = new JSONObject(responsePackage.getContent());
			// A parse failure is caught below, so the result is still returned, holding only the
			// fields set before the error.
			result.setCode(jsonObject.getString("resCode"));
			result.setMessage(jsonObject.getString("resMsg"));
			String oldCode = jsonObject.optString("oldCode");
			// The flag becomes true only for the two listed oldCode values; optString gives an
			// empty string when oldCode is absent, which yields false.
			CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE",
					oldCode.equals("40307") || oldCode.equals("40308"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * 将名称中的路径分隔符替换掉，使文件只落在下载目录内
     */
	public static String toFileName(String name) {
		// Both slash kinds become underscores; for example, "a/b\c" becomes "a_b_c". A null name
		// throws NullPointerException.
		return name.replace('/', '_').replace('\\', '_');
	}

    /**
     * 联通Token为空时先获取Token
     */
	private void checkUnicomToken() {
		// A token is fetched only when the current one is null or empty, so an existing token is
		// reused as it stands.
		if(TextUtils.isEmpty(UnicomAccount.getInstance().getToken())) {
			UnicomTokenFetcher.fetchToken();
		}
	}
}
