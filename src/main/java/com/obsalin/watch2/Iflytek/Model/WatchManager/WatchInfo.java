/*
 * Holds one watch's profile and status. Every constructor first sets each field to an empty
 * string, zero, false or Sex.Unknown, then fills the fields from a server JSON object or from
 * another instance. The phone is kept as three parts, main, short and second number, which
 * getWatchPhone joins with "|" and setWatchPhone splits again. The JSON and copy constructors both
 * set the phone through that joined form rather than part by part.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;

import java.io.Serializable;

public class WatchInfo implements Serializable {

	private static final long serialVersionUID = 5838854131089088947L;
	
	public static final int IS_ADMIN = 1;
	public static final int NOT_ADMIN = 0;
	
	private String id;
	private boolean isAdmin;
	private String name;
	private Integer electricity;// 手表电量
	private String headImageUrl;// 头像地址
	private boolean isOnline;// 是否在线
	private String watchPhoneNum;// 手表手机号
	private String shortPhoneNum;
	private String secondPhoneNum;
	private Sex sex;
	private Long time;
	private String height;// 身高
	private String weight;// 体重
	private String relation;// 与用户的关系
	private String birth;// 出生年月
	private String productType;// 手表产品类型
	private String firmwareVersion;// 固件版本
	
	public WatchInfo() {
		
		id = "";
		isAdmin = false;
		name = "";
		electricity = 0;
		headImageUrl = "";
		isOnline = false;
		watchPhoneNum = "";
		shortPhoneNum = "";
		secondPhoneNum = "";
		sex = Sex.Unknown;
		time = 0L;
		height = "";
		weight = "";
		relation = "";
		birth = "";
		productType = "";
		firmwareVersion = "";
		
	}
	
	/**
	 * The defaults survive only when jObject is null; otherwise every setter runs, and a missing
	 * string key stores null over its default.
	 */
	public WatchInfo(JSONObject jObject) {
		
		id = "";
		isAdmin = false;
		name = "";
		electricity = 0;
		headImageUrl = "";
		isOnline = false;
		watchPhoneNum = "";
		shortPhoneNum = "";
		secondPhoneNum = "";
		sex = Sex.Unknown;
		time = 0L;
		height = "";
		weight = "";
		relation = "";
		birth = "";
		productType = "";
		firmwareVersion = "";
		
		if (jObject != null) {
			
			setId(jObject.getString("watchid"));
			// Any nonzero "isadmin" counts as admin, e.g. 2 gives true; the same rule applies to
			// "isonline".
			setIsAdmin(jObject.getInteger("isadmin") == 0 ? false: true);
			setName(jObject.getString("watchname"));
			setElectricity(jObject.getInteger("electricity"));
			setHeadImageUrl(jObject.getString("headimageurl"));
			setIsOnline(jObject.getInteger("isonline") == 0? false : true);
			// The value goes through setWatchPhone's split, so "111|22|333" fills all three
			// numbers, while a value without two pipes fills only the main number.
			setWatchPhone(jObject.getString("watchphone"));
			// 1 maps to Man, 2 to Woman, and any other value to Unknown.
			Integer sexValue = jObject.getInteger("sex");
			if (sexValue.intValue() == 1)
				setSex(Sex.Man);
			else if (sexValue.intValue() == 2)
				setSex(Sex.Woman);
			else
				setSex(Sex.Unknown);
			setTime(jObject.getLong("time"));
			setHeight(jObject.getString("height"));
			setWeight(jObject.getString("weight"));
			setRelation(jObject.getString("relation"));
			setBirth(jObject.getString("birth"));
			setProductType(jObject.getString("product_type"));
			setFirmwareVersion(jObject.getString("fwversion"));
			
		}
		
	}
	
	/**
	 * The three phone parts travel through the joined string instead of being copied directly,
	 * e.g. "111", "" and "333" become "111||333" and split back into the same three parts.
	 */
	public WatchInfo(WatchInfo info) {
		
		id = "";
		isAdmin = false;
		name = "";
		electricity = 0;
		headImageUrl = "";
		isOnline = false;
		watchPhoneNum = "";
		shortPhoneNum = "";
		secondPhoneNum = "";
		sex = Sex.Unknown;
		time = 0L;
		height = "";
		weight = "";
		relation = "";
		birth = "";
		productType = "";
		firmwareVersion = "";
		
		setId(info.getId());
		setIsAdmin(info.isAdmin());
		setName(info.getName());
		setElectricity(info.getElectricity());
		setHeadImageUrl(info.getHeadImageUrl());
		setIsOnline(info.isOnline());
		setWatchPhone(info.getWatchPhone());
		setSex(info.getSex());
		setTime(info.getTime());
		setHeight(info.getHeight());
		setWeight(info.getWeight());
		setRelation(info.getRelation());
		setBirth(info.getBirth());
		setProductType(info.getProductType());
		setFirmwareVersion(info.getFirmwareVersion());
		
	}

	public String getBirth() {
		return birth;
	}
	
	public Integer getElectricity() {
		return electricity;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public String getHeight() {
		return height;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getProductType() {
		return productType;
	}
	
	public String getRelation() {
		return relation;
	}

	public String getSecondPhoneNum() {
		return secondPhoneNum;
	}

	public Sex getSex() {
		return sex;
	}

	public String getShortPhoneNum() {
		return shortPhoneNum;
	}

	public Long getTime() {
		return time;
	}
	
	/**
	 * Fixed order main|short|second; a watch with only a main number "111" and empty other parts
	 * yields "111||".
	 */
	public String getWatchPhone() {
		return getWatchPhoneNum() + "|" + getShortPhoneNum() + "|" + getSecondPhoneNum();
	}

	public String getWatchPhoneNum() {
		return watchPhoneNum;
	}

	public String getWeight() {
		return weight;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}
	
	public void setElectricity(Integer electricity) {
		this.electricity = electricity;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	
	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public void setIsOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setProductType(String productType) {
		this.productType = productType;
	}
	
	public void setRelation(String relation) {
		this.relation = relation;
	}

	public void setSecondPhoneNum(String secondPhoneNum) {
		this.secondPhoneNum = secondPhoneNum;
	}

	public void setSex(Sex sex) {
		this.sex = sex;
	}

	public void setShortPhoneNum(String shortPhoneNum) {
		this.shortPhoneNum = shortPhoneNum;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	/**
	 * Reverses getWatchPhone. "111|22|333" sets main "111", short "22", second "333". Without two
	 * pipes the whole value becomes the main number and short and second keep their previous
	 * values. Null or empty clears only the main number.
	 */
	public void setWatchPhone(String watchPhone) {
		if(!TextUtils.isEmpty(watchPhone)) {
			if(watchPhone.matches("^.*[|].*[|].*$")) {
				String[] phoneNumArr = TextUtils.split(watchPhone, "[|]");
				if(phoneNumArr.length >= 3) {
					setWatchPhoneNum(phoneNumArr[0]);
					setShortPhoneNum(phoneNumArr[1]);
					setSecondPhoneNum(phoneNumArr[2]);
				}
			} else {
				setWatchPhoneNum(watchPhone);
			}
		} else {
			setWatchPhoneNum("");
		}
	}

	public void setWatchPhoneNum(String watchPhoneNum) {
		this.watchPhoneNum = watchPhoneNum;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}
	
}
