/*
 * Holds one watch contact: id, phone, name, short number and three independent type flags. The
 * three constructors build a blank contact, read one from a server JSON object, or copy another
 * contact field by field. The flags travel as a code string. The JSON constructor sets a flag when
 * its digit appears anywhere in "type", and getTypeCode writes the set flags back as
 * comma-separated digits in the order 1, 2, 3.
 */
package com.obsalin.watch2.Iflytek.Model.Contact;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

public class Contact {
    /**
     * A blank contact uses id "-1" and empty strings. typeTwo starts true unless the settings say
     * it is off by default.
     */
    public Contact() {
        setId("-1");
        setPhone("");
        setName("");
        setShortNum("");
        setTypeOne(false);
        if (!AppManager.getInstance().getSettingsManager().isTypeTwoOffByDefault()) {
            setTypeTwo(true);
        }
        else {
            setTypeTwo(false);
        }
        setTypeThree(false);
    }

    public Contact(JSONObject obj)
    {
        setId(obj.getString("id"));
        setPhone(obj.getString("phone"));
        setName(obj.getString("name"));
        setShortNum(obj.getString("short_num"));
        // The object must carry a "type" string, because contains is called on it directly.
        // Matching is by substring: "1,3" sets typeOne and typeThree, and "12" would set both one
        // and two.
        String typeCode = obj.getString("type");
        setTypeOne(typeCode.contains("1"));
        setTypeTwo(typeCode.contains("2"));
        setTypeThree(typeCode.contains("3"));
    }

    /**
     * Every field is a String or a boolean, so the copy can be edited without changing the source
     * contact.
     */
    public Contact(Contact contact) {
        setId(contact.getId());
        setPhone(contact.getPhone());
        setName(contact.getName());
        setShortNum(contact.getShortNum());
        setTypeOne(contact.isTypeOne());
        setTypeTwo(contact.isTypeTwo());
        setTypeThree(contact.isTypeThree());
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String shortNum;

    public String getShortNum() {
        return shortNum;
    }

    public void setShortNum(String shortNum) {
        this.shortNum = shortNum;
    }

    private boolean typeOne;

    public boolean isTypeOne()
    {
        return this.typeOne;
    }

    public void setTypeOne(boolean typeOne)
    {
        this.typeOne = typeOne;
    }

    private boolean typeTwo;

    public boolean isTypeTwo()
    {
        return this.typeTwo;
    }

    public void setTypeTwo(boolean typeTwo)
    {
        this.typeTwo = typeTwo;
    }

    private boolean typeThree;

    public boolean isTypeThree()
    {
        return this.typeThree;
    }

    public void setTypeThree(boolean typeThree)
    {
        this.typeThree = typeThree;
    }

    /**
     * A comma is added only when a digit already precedes it, so the result has no leading comma.
     * For example, typeOne and typeThree give "1,3", and no flags give "".
     */
    public String getTypeCode() {
        String typeCode = "";
        if (isTypeOne()) {
            typeCode = typeCode.concat("1");
        }
        if (isTypeTwo()) {
            if (!typeCode.equals("")) {
                typeCode = typeCode.concat(",");
            }
            typeCode = typeCode.concat("2");
        }
        if (isTypeThree()) {
            if (!typeCode.equals("")) {
                typeCode = typeCode.concat(",");
            }
            typeCode = typeCode.concat("3");
        }
        return typeCode;
    }
}
