/*
 * Names the three entities behind one grouping: the group detail entity, the group entity and the
 * group standard entity, as GroupStandMap sets them for supplier, customer and material.
 */
package kd.bd.master.vo;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class GroupVo {
    private String groupDetail;
    private String group;
    private String groupstandard;

    public String getGroupDetail() {
        return this.groupDetail;
    }

    public void setGroupDetail(String groupDetail) {
        this.groupDetail = groupDetail;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupstandard() {
        return this.groupstandard;
    }

    public void setGroupstandard(String groupstandard) {
        this.groupstandard = groupstandard;
    }

    /**
     * All three parameters are Strings, so the order detail, group, standard must be kept by
     * callers.
     */
    public GroupVo(String groupDetail, String group, String groupstandard) {
        this.groupDetail = groupDetail;
        this.group = group;
        this.groupstandard = groupstandard;
    }
}
