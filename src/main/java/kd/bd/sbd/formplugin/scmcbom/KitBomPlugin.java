/*
 * After a kit BOM import loads data into the bill, this checks that the header material is marked
 * as a suite and that no entry component material is. On any violation it cancels the import and
 * adds a message. Elapsed time is logged inside a trace span.
 */
package kd.bd.sbd.formplugin.scmcbom;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class KitBomPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener {

	private static final Log LOG = LogFactory.getLog(KitBomPlugin.class);

	public void afterImportData(ImportDataEventArgs e) {
		long start = System.currentTimeMillis();
		try (TraceSpan span = Tracer.create("SCMCBomTplPlugin", "afterImportData")) {
			IDataModel model = this.getModel();
			DynamicObject bill = model.getDataEntity(true);
			DynamicObject material = bill.getDynamicObject("material");
			// 校验主物料的公共信息的套件属性是否为真
			if (material != null && material.containsProperty("suite")) {
				Boolean isSuite = material.getBoolean("suite");
				if (!isSuite) {
					String msg = ResManager.loadKDString("导入失败，产品编码需要满足物料的公共信息的套件属性为“是”。", "KitBomPlugin_0",
							"bd-sbd-formplugin");
					// Checks continue after cancelling, so every problem is reported. The header
					// message goes on row 0.
					e.setCancel(true);
					e.addCancelMessage(0, 0, msg);
				}
			}
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entry");
			if (billEntrys != null && !billEntrys.isEmpty()) {
				// 套件BOM不允许组件是套件
				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject billEntry = billEntrys.get(i);
					DynamicObject entryMaterial = billEntry.getDynamicObject("entrymaterial");
					// Entry rows with no material are skipped.
					if (entryMaterial == null) {
						continue;
					}
					// 校验组件编码的公共信息中“套件属性“是否为否
					if (entryMaterial.containsProperty("suite")) {
						Boolean isSuite = entryMaterial.getBoolean("suite");
						if (isSuite) {
							String msg = ResManager.loadKDString("导入失败，组件编码需要满足物料的公共信息的套件属性为“否”。", "KitBomPlugin_1",
									"bd-sbd-formplugin");
							e.setCancel(true);
							// The row index i gives each component its own message. For example,
							// suite components in rows 1 and 3 give messages at (1,0) and (3,0).
							e.addCancelMessage(i, 0, msg);
						}
					}
				}
			}
			// Time is logged only when the body finishes without an exception.
			long end = System.currentTimeMillis();
			LOG.info("afterImportData cost time:" + (end - start));
		}
	}

}
