/*
 * Holds one contact bound to a watch, carried between Android components as a Parcelable or stored
 * through Java serialization. Instances come from a server JSON object, from a copy of another
 * instance, or from CREATOR, which fills an empty instance with readFromParcel. writeToParcel and
 * readFromParcel must use the same field order. The JSON, copy and parcel paths all store phone
 * through setPhone, which keeps only the first part of a pipe-joined value.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class WatchBindInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = -8236758152877051089L;

	/**
	 * Values for the type field; the JSON constructor stores whatever integer the server sends
	 * without checking it against these.
	 */
	public static final int CONTACT_TYPE_APP = 0;//APP联系人
	public static final int CONTACT_TYPE_WATCH = 1;//watch联系人
	
	private String id;
	private int type;
	private String phone;
	private String name;
	private String headImageUrl;
	private String relation;
	private String productType;
	
	
	public static final Parcelable.Creator<WatchBindInfo> CREATOR = 
			new Parcelable.Creator<WatchBindInfo>() {

		@Override
		public WatchBindInfo createFromParcel(Parcel source) {
			return createInfo(source);
		}

		@Override
		public WatchBindInfo[] newArray(int size) {
			return createArray(size);
		}

		private WatchBindInfo createInfo(Parcel source) {
			WatchBindInfo info = new WatchBindInfo();
			info.readFromParcel(source);
			return info;
		}

		private WatchBindInfo[] createArray(int size) {
			return new WatchBindInfo[size];
		}
	};
	
	public WatchBindInfo() {}
	
	/**
	 * Server keys differ from field names for "headimageurl" and "product_type". fastjson's
	 * getIntValue gives 0 for a missing "type"; a missing string key leaves that field null,
	 * except phone, which setPhone turns into "".
	 */
	public WatchBindInfo(JSONObject jsonObj) {
		setId(jsonObj.getString("id"));
		setType(jsonObj.getIntValue("type"));
		setPhone(jsonObj.getString("phone"));
		setName(jsonObj.getString("name"));
		setHeadImageUrl(jsonObj.getString("headimageurl"));
		setRelation(jsonObj.getString("relation"));
		setProductType(jsonObj.getString("product_type"));
	}
	
	/**
	 * Copies through the setters, so the phone passes through setPhone again and a null phone
	 * becomes "" in the copy.
	 */
	public WatchBindInfo(WatchBindInfo info) {
		setId(info.getId());
		setType(info.getType());
		setPhone(info.getPhone());
		setName(info.getName());
		setHeadImageUrl(info.getHeadImageUrl());
		setRelation(info.getRelation());
		setProductType(info.getProductType());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
	
	public String getProductType() {
		return productType;
	}
	
	public String getRelation() {
		return relation;
	}

	public int getType() {
		return type;
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a mismatch shifts every later value into
	 * the wrong field.
	 */
	public void readFromParcel(Parcel in) {
		setId(in.readString());
		setType(in.readInt());
		setPhone(in.readString());
		setName(in.readString());
		setHeadImageUrl(in.readString());
		setRelation(in.readString());
		setProductType(in.readString());
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A value with at least two pipes keeps only its first part, e.g. "111|22|333" stores "111". A
	 * value with one pipe, such as "111|22", fails the pattern and is stored whole. Null or empty
	 * stores "".
	 */
	public void setPhone(String phone) {
		if(!TextUtils.isEmpty(phone)) {
			if(phone.matches("^.*[|].*[|].*$")) {
				String[] phoneNumArr = TextUtils.split(phone, "[|]");
				if(phoneNumArr.length >= 3) {
					this.phone = phoneNumArr[0];
				}
			} else {
				this.phone = phone;
			}
		} else {
			this.phone = "";
		}
	}
	
	public void setProductType(String productType) {
		this.productType = productType;
	}
	
	public void setRelation(String relation) {
		this.relation = relation;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Order here must match readFromParcel; flags is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(type);
		dest.writeString(phone);
		dest.writeString(name);
		dest.writeString(headImageUrl);
		dest.writeString(relation);
		dest.writeString(productType);
	}
	
}
