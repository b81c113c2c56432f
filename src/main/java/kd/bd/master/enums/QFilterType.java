/*
 * Names the three query modes: by name, by number, or by a combination.
 */
package kd.bd.master.enums;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum QFilterType {

    /**
     * 通过名称查询
     */
    ExitNAME,

    /**
     * 通过编号查询
     */
    EXITNUMBER,

    /**
     * 通过组合查询
     */
    NAMEANDIDNO;

}
