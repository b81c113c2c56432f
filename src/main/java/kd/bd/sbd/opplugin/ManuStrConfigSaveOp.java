/*
 * Save operation plugin for manufacturing-string configuration. It requests the fields that
 * ManuStrConfigValidator reads and registers that validator. Once the operation's transaction step
 * ends, it removes the current account's bill-type entry from the distributed MANUSTR_CONFIG cache
 * region.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.ManuStrConfigValidator;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public class ManuStrConfigSaveOp extends AbstractOperationServicePlugIn {

	private static final String MANUSTR_CONFIG_REGION = "MANUSTR_CONFIG";
	/**
	 * Static, so every instance shares one handle to the MANUSTR_CONFIG region.
	 */
	private static DistributeSessionlessCache cache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MANUSTR_CONFIG_REGION);
	private static final String MANUSTR_CONFIG = "MANUSTR_CONFIG_";
	public static final String DATA_MANUSTR_CONFIG_REGION_BILLTYPE = "MANUSTR_CONFIG_BILLTYPE";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds these keys to the properties loaded for the operation, including the sequence
		// fields of both the entry and sub-entry levels.
		e.getFieldKeys().add("billentity");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("subentryentity.seq");
		e.getFieldKeys().add("dimension");
		e.getFieldKeys().add("field");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ManuStrConfigValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// The key depends on the current account, so each account's cached entry is cleared
		// separately. An empty or null account id throws before anything is removed.
		String type = getManustrConfigBilltype();
		cache.remove(type);
	}

	private String getManustrConfigBilltype() {

		String acctId = CacheKeyUtil.getAcctId();
		if (acctId == null || acctId.length() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("当前租户为空。", "PlanOrderCacheMrg_0", "mpscmm-msplan-common",
							new Object[0]));
		}
		// For account id "100" the key is "MANUSTR_CONFIG_BILLTYPE_100".
		return DATA_MANUSTR_CONFIG_REGION_BILLTYPE + "_" + acctId;
	}

}
