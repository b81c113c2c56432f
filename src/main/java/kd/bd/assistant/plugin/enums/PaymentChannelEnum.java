/*
 * Defines three payment channels, each pairing a multilingual display name with the string value
 * stored for it; getName(String) turns a stored value back into that channel's name by scanning
 * the constants in order.
 */
package kd.bd.assistant.plugin.enums;

import kd.bd.master.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/*****************
 * 付款通道：网上银行[onlinebank]、银企互联[bei]、柜台[counter]
 *******************/
public enum PaymentChannelEnum {
	ONLINEBANK(new MultiLangEnumBridge("网上银行", "PaymentChannelEnum_0", "bos-bd-common"), "onlinebank"),
	BEI(new MultiLangEnumBridge("银企互联", "PaymentChannelEnum_1", "bos-bd-common"), "bei"),
	COUNTER(new MultiLangEnumBridge("柜台", "PaymentChannelEnum_2", "bos-bd-common"), "counter");

	private MultiLangEnumBridge name;
	private String value;

	private PaymentChannelEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	@SdkDeprecated
	public String getName() {
		// The name is loaded from the bridge on every call rather than held as text.
		return this.name.loadKDString();
	}

	@SdkDeprecated
	public String getValue() {
		return this.value;
	}

	/**
	 * Looks up the localized name by stored value. Returns null when no channel matches, including
	 * for a null value.
	 */
	public static String getName(String value) {
		String name = null;
		for (PaymentChannelEnum status : PaymentChannelEnum.values()) {
			// Calling equals on the constant's non-null value means a null argument simply matches
			// nothing instead of throwing.
			if (status.getValue().equals(value)) {
				name = status.getName();
				break;
			}
		}
		return name;
	}
}
