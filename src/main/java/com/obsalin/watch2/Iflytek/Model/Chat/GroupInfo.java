/*
 * Holds one chat group and its members, built from a server JSON object by
 * GroupManager.refreshGroups. Every text field is normalised to "" so callers can compare without
 * null checks. The member list is created empty by the no-arg constructor and filled only by the
 * JSON constructor, one GroupMemberInfo per entry of "members".
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天群
 * type: -1 手表的家庭群 (手表和创建者不可删除), 0 用户建的群, 1 摇一摇交友群
 */
public class GroupInfo {

    private String id;
    private String name;            // 为空时显示手表名
    private String watchId;         // 家庭群所属手表, 其它群为 ""
    private String watchName;
    private int type;
    private String creator;         // 创建者的用户 id
    private String creatorName;
    /**
     * Returned as the live list. Adding to or removing from what getGroupMemberInfoList gives
     * changes this group directly.
     */
    private List<GroupMemberInfo> groupMemberInfoList;

    public GroupInfo() {
        id = "";
        name = "";
        watchId = "";
        watchName = "";
        type = 0;
        creator = "";
        creatorName = "";
        groupMemberInfoList = new ArrayList<GroupMemberInfo>();
    }

    /**
     * Missing keys read as "" and a missing member list as an empty one.
     */
    public GroupInfo(JSONObject jsonObj) {
        // Runs the defaults first, so the member list exists before the loop below appends to it.
        this();
        setId(text(jsonObj.getString("groupid")));
        setName(text(jsonObj.getString("name")));
        setWatchId(text(jsonObj.getString("watchid")));
        setWatchName(text(jsonObj.getString("watchname")));
        // A missing "type" reads as 0, which makes the group a user-created one.
        setType(jsonObj.getIntValue("type"));
        setCreator(text(jsonObj.getString("creator")));
        setCreatorName(text(jsonObj.getString("creatorname")));
        JSONArray members = jsonObj.getJSONArray("members");
        // With no "members" key the list stays empty rather than null.
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                groupMemberInfoList.add(new GroupMemberInfo(members.getJSONObject(i)));
            }
        }
    }

    /**
     * Maps a missing JSON string to "" so later equals calls such as GroupManager.getGroupInfo
     * don't meet null.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getWatchName() {
        return watchName;
    }

    public void setWatchName(String watchName) {
        this.watchName = watchName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public List<GroupMemberInfo> getGroupMemberInfoList() {
        return groupMemberInfoList;
    }

    public void setGroupMemberInfoList(List<GroupMemberInfo> groupMemberInfoList) {
        this.groupMemberInfoList = groupMemberInfoList;
    }
}
