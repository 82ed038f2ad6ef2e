/*
 * The logged-in account's id, phone, name, head image and token. The no-argument and JSON
 * constructors never leave a field null. The setters and the copy constructor pass values through
 * as they are, so a null can still be stored that way.
 */
package com.obsalin.watch2.Iflytek.Model.User;

import com.alibaba.fastjson.JSONObject;

/**
 * 登录账号信息
 */
public class UserInfo {

    private String id;
    private String phone;
    private String name;
    private String headImage;
    private String token;

    /**
     * Every field starts as "".
     */
    public UserInfo() {
        id = "";
        phone = "";
        name = "";
        headImage = "";
        token = "";
    }

    /**
     * A field-by-field copy of immutable strings, so the two objects share nothing that can
     * change.
     */
    public UserInfo(UserInfo info) {
        setId(info.getId());
        setPhone(info.getPhone());
        setName(info.getName());
        setHeadImage(info.getHeadImage());
        setToken(info.getToken());
    }

    /**
     * Builds the account from the "userinfo" object of the login reply. Missing or null keys
     * leave their fields at "".
     */
    public UserInfo(JSONObject jsonObject) {
        // Calling this() first sets every field to "" before the JSON overrides it, so a null
        // object gives an empty account.
        this();
        if (jsonObject != null) {
            setId(textOf(jsonObject, "userid"));
            setPhone(textOf(jsonObject, "phone"));
            setName(textOf(jsonObject, "username"));
            setHeadImage(textOf(jsonObject, "headimageurl"));
            setToken(textOf(jsonObject, "token"));
        }
    }

    /**
     * fastjson's getString turns non-string values into text; for example, a numeric userid 123
     * becomes "123".
     */
    private static String textOf(JSONObject jsonObject, String key) {
        String value = jsonObject.getString(key);
        return value == null ? "" : value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
