/*
 * Bill statuses saved A, submitted B and audited C, each holding a MultiLangEnumBridge that
 * supplies its label.
 */
package kd.bd.sbd.enums;

import kd.bd.master.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum BillStatusEnum {
	
	/**
	 * 保存
	 */
	SAVE(new MultiLangEnumBridge("保存", "BillStatusEnum_1", "bd-sbd-common"), "A"),
	
	/**
	 * 已提交
	 */
	SUBMIT(new MultiLangEnumBridge("已提交", "BillStatusEnum_2", "bd-sbd-common"), "B"),
	
	/**
	 * 已审核
	 */
	AUDIT(new MultiLangEnumBridge("已审核", "BillStatusEnum_3", "bd-sbd-common"), "C");
	
	private MultiLangEnumBridge bridge = null;
	private String value;

	private BillStatusEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Maps a status code to its label through the instance getName. For example, "B" yields the
	 * submitted label, and any other code, or null, yields null.
	 */
	public static String getName(String value) {
		String name = null;
		
		for(BillStatusEnum status : BillStatusEnum.values()) {
			if(status.getValue().equals(value)) {
				name = status.getName();
				break;
			}
		}
		return name;
	}
}
