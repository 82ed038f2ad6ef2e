/*
 * Holds one watch model's entry from the product list: identifying strings (factory, product type,
 * firmware version prefix, display names, links), a contacts count and many boolean feature flags.
 * Fastjson creates entries with the no-argument constructor and fills them through the setters
 * when the list JSON is parsed, whether it comes from the network, the cache file or the bundled
 * asset. ProductModelResolver reads factoryType, productType and versionPrefix to pick the entry
 * for the current watch. Callers then read the other getters.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so default serialization covers the whole object with no
 * custom code.
 */
public class ProductModel implements Serializable {

    /**
     * The boolean flags default to false when the list JSON has no key for them, because fastjson
     * only calls a setter for keys it finds. A missing flag therefore reads the same as an
     * explicit false.
     */
    private boolean accurateStep;  //精确步数
    private boolean album;  //相册
    private boolean alertMode;  //会议模式/飞行模式
    private boolean alipay;  //支付宝
    private boolean autoListening;  //自动监听
    private boolean callPosition;  //远程定位
    private boolean chat;
    /**
     * Stays 0 when the JSON omits it, which callers cannot tell apart from an explicit zero count.
     */
    private int contactsCount;  //亲情网号码数量
    private boolean classTime;  //上课时间
    private boolean dataControl;  //流量控制
    private boolean fence;  //电子围栏
    /**
     * Stays null when absent, as do the other String fields, rather than becoming an empty string.
     */
    private String helpUrl;  //帮助页面链接
    /**
     * Parsed but not consulted by findProductModel, which matches only on factory, product type
     * and version prefix.
     */
    private int id;
    private boolean noDisturb;  //免打扰
    private String networkType;  //网络制式
    private boolean positionNavi;  //位置导航
    private boolean powerSaveMode;  //省电模式
    private boolean reservedPower;  //留电
    private boolean remoteTakePic;  //远程拍照
    private boolean remoteRecord;  //远程录音
    private boolean stopShutdown;  //远程停机
    private boolean timeSwitching;  //定时开关机
    private boolean track;  //轨迹
    private boolean study;  //学习模式
    private boolean singleListening;  //单次监听
    private boolean volte;  //VoLte语音通话
    private boolean watchVolume;  //手表音量
    private boolean wifiSetting;  //WIFI设置
    private boolean strangePhone;  //陌生电话授权
    private String clauseUrl;  //条款链接
    private String productTypeMock;  //虚拟型号
    /**
     * Kept as a String in whatever form the list sends it; nothing here parses it as a time.
     */
    private String add_time;  //添加时间
    /**
     * Together with factoryType and versionPrefix this forms the key findProductModel matches on:
     * factory and type by exact equals, the prefix by a substring test against the firmware
     * version.
     */
    private String productType;  //手表型号
    private String factoryType;  //手表厂商id
    private String typeDesc;  //型号描述
    private boolean hasRobot;
    private boolean turingH5;  //图灵H5接口对接
    private boolean chatSupportText;
    private boolean chatSupportImage;
    private String showFirmwareVersion;
    private String showProductType;
    /**
     * Matched with version.contains(prefix), so it may appear anywhere in the firmware string, not
     * only at its start. For example, prefix "V2" matches both "V2.1" and "XV2", and an empty
     * prefix matches every version.
     */
    private String versionPrefix;  //固件版本前缀
    private boolean usageStatistics;
    private boolean offlineMap;  //离线地图

    public String getAdd_time() {
        return add_time;
    }

    public String getClauseUrl() {
        return clauseUrl;
    }

    public int getContactsCount() {
        return contactsCount;
    }

    /**
     * findProductModel calls equals on this value first, so every entry the loop visits needs a
     * non-null factoryType.
     */
    public String getFactoryType() {
        return factoryType;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public int getId() {
        return id;
    }

    public String getNetworkType() {
        return networkType;
    }

    /**
     * Compared only after the factory check succeeds (the && short-circuits), so its value matters
     * only for entries from the requested factory.
     */
    public String getProductType() {
        return productType;
    }

    public String getProductTypeMock() {
        return productTypeMock;
    }

    public String getShowFirmwareVersion() {
        return showFirmwareVersion;
    }

    public String getShowProductType() {
        return showProductType;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    /**
     * Must be non-null for any entry that passes the factory and type checks, since
     * String.contains throws NullPointerException for a null argument.
     */
    public String getVersionPrefix() {
        return versionPrefix;
    }

    /**
     * The boolean getters use the is prefix, so fastjson and other bean tools expose them under
     * the plain field name. For example, isAccurateStep appears as accurateStep, the same key its
     * setter reads.
     */
    public boolean isAccurateStep() {
        return accurateStep;
    }

    public boolean isAlbum() {
        return album;
    }

    public boolean isAlertMode() {
        return alertMode;
    }

    public boolean isAlipay() {
        return alipay;
    }

    public boolean isAutoListening() {
        return autoListening;
    }

    public boolean isCallPosition() {
        return callPosition;
    }

    public boolean isChat() {
        return chat;
    }

    public boolean isChatSupportImage() {
        return chatSupportImage;
    }

    public boolean isChatSupportText() {
        return chatSupportText;
    }

    public boolean isClassTime() {
        return classTime;
    }

    public boolean isDataControl() {
        return dataControl;
    }

    public boolean isFence() {
        return fence;
    }

    /**
     * Named isHasRobot so its bean property is hasRobot, the same key setHasRobot reads.
     */
    public boolean isHasRobot() {
        return hasRobot;
    }

    public boolean isNoDisturb() {
        return noDisturb;
    }

    public boolean isOfflineMap() {
        return offlineMap;
    }

    public boolean isPositionNavi() {
        return positionNavi;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    public boolean isRemoteRecord() {
        return remoteRecord;
    }

    public boolean isRemoteTakePic() {
        return remoteTakePic;
    }

    public boolean isReservedPower() {
        return reservedPower;
    }

    public boolean isSingleListening() {
        return singleListening;
    }

    public boolean isStopShutdown() {
        return stopShutdown;
    }

    public boolean isStrangePhone() {
        return strangePhone;
    }

    public boolean isStudy() {
        return study;
    }

    public boolean isTimeSwitching() {
        return timeSwitching;
    }

    public boolean isTrack() {
        return track;
    }

    public boolean isTuringH5() {
        return turingH5;
    }

    public boolean isUsageStatistics() {
        return usageStatistics;
    }

    public boolean isVolte() {
        return volte;
    }

    public boolean isWatchVolume() {
        return watchVolume;
    }

    public boolean isWifiSetting() {
        return wifiSetting;
    }

    /**
     * Fastjson fills the object through these setters: for each JSON key it calls the setter whose
     * derived property name matches that key.
     */
    public void setAccurateStep(boolean accurateStep) {
        this.accurateStep = accurateStep;
    }

    /**
     * The underscore is kept in the name, so the property this setter serves is add_time rather
     * than a camel-case form.
     */
    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public void setAlbum(boolean album) {
        this.album = album;
    }

    public void setAlertMode(boolean alertMode) {
        this.alertMode = alertMode;
    }

    public void setAlipay(boolean alipay) {
        this.alipay = alipay;
    }

    public void setAutoListening(boolean autoListening) {
        this.autoListening = autoListening;
    }

    public void setCallPosition(boolean callPosition) {
        this.callPosition = callPosition;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public void setChatSupportImage(boolean chatSupportImage) {
        this.chatSupportImage = chatSupportImage;
    }

    public void setChatSupportText(boolean chatSupportText) {
        this.chatSupportText = chatSupportText;
    }

    public void setClassTime(boolean classTime) {
        this.classTime = classTime;
    }

    public void setClauseUrl(String clauseUrl) {
        this.clauseUrl = clauseUrl;
    }

    /**
     * Takes a primitive int, so a count missing from the JSON leaves 0 in place.
     */
    public void setContactsCount(int contactsCount) {
        this.contactsCount = contactsCount;
    }

    public void setDataControl(boolean dataControl) {
        this.dataControl = dataControl;
    }

    public void setFactoryType(String factoryType) {
        this.factoryType = factoryType;
    }

    public void setFence(boolean fence) {
        this.fence = fence;
    }

    public void setHasRobot(boolean hasRobot) {
        this.hasRobot = hasRobot;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setNoDisturb(boolean noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setOfflineMap(boolean offlineMap) {
        this.offlineMap = offlineMap;
    }

    public void setPositionNavi(boolean positionNavi) {
        this.positionNavi = positionNavi;
    }

    public void setPowerSaveMode(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setProductTypeMock(String productTypeMock) {
        this.productTypeMock = productTypeMock;
    }

    public void setRemoteRecord(boolean remoteRecord) {
        this.remoteRecord = remoteRecord;
    }

    public void setRemoteTakePic(boolean remoteTakePic) {
        this.remoteTakePic = remoteTakePic;
    }

    public void setReservedPower(boolean reservedPower) {
        this.reservedPower = reservedPower;
    }

    public void setShowFirmwareVersion(String showFirmwareVersion) {
        this.showFirmwareVersion = showFirmwareVersion;
    }

    public void setShowProductType(String showProductType) {
        this.showProductType = showProductType;
    }

    public void setSingleListening(boolean singleListening) {
        this.singleListening = singleListening;
    }

    public void setStopShutdown(boolean stopShutdown) {
        this.stopShutdown = stopShutdown;
    }

    public void setStrangePhone(boolean strangePhone) {
        this.strangePhone = strangePhone;
    }

    public void setStudy(boolean study) {
        this.study = study;
    }

    public void setTimeSwitching(boolean timeSwitching) {
        this.timeSwitching = timeSwitching;
    }

    public void setTrack(boolean track) {
        this.track = track;
    }

    public void setTuringH5(boolean turingH5) {
        this.turingH5 = turingH5;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public void setUsageStatistics(boolean usageStatistics) {
        this.usageStatistics = usageStatistics;
    }

    /**
     * An empty prefix makes this entry match any firmware version of its factory and type,
     * including the "" that the resolver uses for a watch with no version.
     */
    public void setVersionPrefix(String versionPrefix) {
        this.versionPrefix = versionPrefix;
    }

    public void setVolte(boolean volte) {
        this.volte = volte;
    }

    public void setWatchVolume(boolean watchVolume) {
        this.watchVolume = watchVolume;
    }

    public void setWifiSetting(boolean wifiSetting) {
        this.wifiSetting = wifiSetting;
    }
}
