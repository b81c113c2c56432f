/*
 * Holds one lot code rule as mutable data: rule and material ids, a sequence, an ordered list of
 * LotCodeRuleEntryInfo entries, serial-number settings, and a validity flag with message text. A
 * new instance starts valid, with an empty entry list and an empty message builder. Callers can
 * add entries through getEntry and text through appendMsg without setting either first. getMsg
 * turns the collected text into a String on each call.
 */
package kd.bd.sbd.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class LotCodeRuleInfo {

    /**
     * Starts true, and only setRight changes it; appendMsg leaves it as it is.
     */
    private boolean isRight = true;
    /**
     * 生成规则id
     */
    private Object ruleId;
    /**
     * 序号(1,2,3..)
     */
    private int seq;
    /**
     * 生成规则明细
     */
    private List<LotCodeRuleEntryInfo> entry = new ArrayList<>();
    private String propCol;
    /**
     * 是否含序列号
     */
    private boolean isHaveSerial;
    /**
     * 是否只有物料编码
     */
    private boolean isMatNumOnly;
    /**
     * 物料id
     */
    private Object materialId;
    /**
     * 依附于的追踪属性
     */
    private String settingValue;
    /**
     * 组合属性序列号的长度
     */
    private int lenth;
    /**
     * 组合属性序列号的步长
     */
    private int step;

    /**
     * Kept as a String; nothing in this class builds it from lenth or step.
     */
    private String serialNum;

    /**
     * Shared by appendMsg and getMsg; after setMsg(null), both of them throw NullPointerException.
     */
    private StringBuilder msg = new StringBuilder();

    @SdkDeprecated
    public int getSeq() {
        return seq;
    }

    @SdkDeprecated
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Keeps the caller's builder itself, so text added through appendMsg also shows in the
     * caller's builder. Text collected in the old builder is dropped.
     */
    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    @SdkDeprecated
    public String getMsg() {
        return msg.toString();
    }

    @SdkDeprecated
    public void appendMsg(String msgStr) {
        msg.append(msgStr);
    }

    @SdkDeprecated
    public boolean isRight() {
        return isRight;
    }

    @SdkDeprecated
    public void setRight(boolean right) {
        isRight = right;
    }

    @SdkDeprecated
    public Object getMaterialId() {
        return materialId;
    }

    @SdkDeprecated
    public void setMaterialId(Object materialId) {
        this.materialId = materialId;
    }

    @SdkDeprecated
    public Object getRuleId() {
        return ruleId;
    }

    @SdkDeprecated
    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    @SdkDeprecated
    public List<LotCodeRuleEntryInfo> getEntry() {
        // Returns the live list, so adding to or removing from it changes this rule's entries.
        return entry;
    }

    /**
     * Replaces the list outright; passing null makes getEntry return null.
     */
    public void setEntry(List<LotCodeRuleEntryInfo> entry) {
        this.entry = entry;
    }

    @SdkDeprecated
    public String getPropCol() {
        return propCol;
    }

    @SdkDeprecated
    public void setPropCol(String propCol) {
        this.propCol = propCol;
    }

    @SdkDeprecated
    public boolean isHaveSerial() {
        return isHaveSerial;
    }

    @SdkDeprecated
    public void setHaveSerial(boolean haveSerial) {
        isHaveSerial = haveSerial;
    }

    @SdkDeprecated
    public boolean isMatNumOnly() {
        return isMatNumOnly;
    }

    @SdkDeprecated
    public void setMatNumOnly(boolean matNumOnly) {
        isMatNumOnly = matNumOnly;
    }

    @SdkDeprecated
    public String getSettingValue() {
        return settingValue;
    }

    @SdkDeprecated
    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    @SdkDeprecated
    public int getLenth() {
        return lenth;
    }

    @SdkDeprecated
    public void setLenth(int lenth) {
        this.lenth = lenth;
    }

    @SdkDeprecated
    public int getStep() {
        return step;
    }

    @SdkDeprecated
    public void setStep(int step) {
        this.step = step;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }
}
