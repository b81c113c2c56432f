/*
 * Holds one entry of a lot code rule as plain mutable data: a sequence number, a separator string,
 * an item type, a property value and a flag. The five-argument constructor fills every field at
 * once. The getters and setters only read or store a value and run no checks.
 */
package kd.bd.sbd.business.pojo;

import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class LotCodeRuleEntryInfo {

    private int seq;
    private String splitsign;
    private LotCodeItemTypeEnum propType;
    private String propValue;
    private boolean isNumAccord;

    /**
     * Leaves seq at 0, isNumAccord false and the three references null until the setters run.
     */
    public LotCodeRuleEntryInfo() {
    }

    public LotCodeRuleEntryInfo(int seq, String splitsign, LotCodeItemTypeEnum propType, String propValue, boolean isNumAccord) {
        this.seq = seq;
        this.splitsign = splitsign;
        this.propType = propType;
        this.propValue = propValue;
        this.isNumAccord = isNumAccord;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SdkDeprecated
    public String getSplitsign() {
        return splitsign;
    }

    public void setSplitsign(String splitsign) {
        this.splitsign = splitsign;
    }

    @SdkDeprecated
    public LotCodeItemTypeEnum getPropType() {
        return propType;
    }

    public void setPropType(LotCodeItemTypeEnum propType) {
        this.propType = propType;
    }

    @SdkDeprecated
    public String getPropValue() {
        return propValue;
    }

    @SdkDeprecated
    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

    /**
     * 返回对应属性生成的编码是否与其他标准的一致
     */
    @SdkDeprecated
    public boolean isNumAccord() {
        return isNumAccord;
    }

    /**
     * Named without the is prefix, so it pairs with isNumAccord() as the boolean property
     * numAccord.
     */
    public void setNumAccord(boolean numAccord) {
        isNumAccord = numAccord;
    }
}
