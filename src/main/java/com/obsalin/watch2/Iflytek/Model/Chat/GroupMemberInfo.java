/*
 * Holds one group member or join candidate, either an app user or a watch, as parsed from the chat
 * server's JSON. GroupInfo builds the members of a group through the JSON constructor, and
 * GroupManager.requestCandidates builds the candidates the same way. GroupManager.changeMembers
 * later splits a chosen list by type into user ids and watch ids. The no-arg constructor lets
 * screens make bare entries and set only the fields they need.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import com.alibaba.fastjson.JSONObject;

/**
 * 群成员
 * type: 0 app 用户, 1 手表; GroupMemberAdapter 另用 -1 (添加) 和 -2 (删除) 表示操作项
 */
public class GroupMemberInfo {

    private String id;              // 用户 id 或手表 id
    /**
     * changeMembers sends type 1 as a watch id and any other value as a user id.
     */
    private int type;
    private String productType;     // 手表的产品型号, app 用户为 ""
    private String headImageUrl;
    private String nickName;
    private String phone;

    /**
     * Text fields start as "", so an action entry built with only a type still reads safely.
     */
    public GroupMemberInfo() {
        id = "";
        type = 0;
        productType = "";
        headImageUrl = "";
        nickName = "";
        phone = "";
    }

    /**
     * Missing keys read as "" (and type as 0, an app user).
     */
    public GroupMemberInfo(JSONObject jsonObj) {
        this();
        setId(text(jsonObj.getString("id")));
        setType(jsonObj.getIntValue("type"));
        setProductType(text(jsonObj.getString("product_type")));
        setHeadImageUrl(text(jsonObj.getString("headimageurl")));
        setNickName(text(jsonObj.getString("nickname")));
        setPhone(text(jsonObj.getString("phone")));
    }

    /**
     * Turns a missing JSON string into "" so every text field is non-null after parsing.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
