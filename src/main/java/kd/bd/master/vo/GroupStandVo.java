/*
 * Describes one grouped entity: its entity type, a short name, the entity names of its group
 * detail and group standard forms, and a Long value kept in jbflbz. GroupStandMap builds one
 * instance each for supplier, customer and material.
 */
package kd.bd.master.vo;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class GroupStandVo {
    private String type;
    private String name;
    private String groupdetailType;
    private String groupstandardType;
    /**
     * Boxed Long, so it may be null; GroupStandMap passes two literal ids and
     * MaterialConst.MATERIAL_MBFLBZ here.
     */
    private Long jbflbz;

    @SdkDeprecated
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SdkDeprecated
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupdetailType() {
        return this.groupdetailType;
    }

    public void setGroupdetailType(String groupdetailType) {
        this.groupdetailType = groupdetailType;
    }

    @SdkDeprecated
    public Long getJbflbz() {
        return this.jbflbz;
    }

    public void setJbflbz(Long jbflbz) {
        this.jbflbz = jbflbz;
    }

    @SdkDeprecated
    public String getGroupstandardType() {
        return this.groupstandardType;
    }

    public void setGroupstandardType(String groupstandardType) {
        this.groupstandardType = groupstandardType;
    }

    /**
     * Assigns all five fields in argument order; the first four parameters are all Strings, so
     * swapping type, name, detail or standard compiles without any error.
     */
    @SdkDeprecated
    public GroupStandVo(String type, String name, String groupdetailType, String groupstandardType, Long jbflbz) {
        this.type = type;
        this.name = name;
        this.groupdetailType = groupdetailType;
        this.groupstandardType = groupstandardType;
        this.jbflbz = jbflbz;
    }
}
