/*
 * Sets each saved material's variant flag from whether it links to a configured material, and
 * registers the save validator. The platform calls onPreparePropertys first so the listed fields
 * are loaded. It then calls onAddValidators, and finally beginOperationTransaction, which reads
 * relconfigmaterial and writes isvariant on every data entity.
 */
package kd.bd.master;

import kd.bd.master.validator.VariantMaterialSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 
 * 描述: 物料档案——组件级变体物料保存服务插件<br>
 *
 */
public class VariantMaterialSavePlugin extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(VariantMaterialSavePlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only fields added here are sure to be loaded; relconfigmaterial is read and isvariant
		// written later in the transaction step.
		e.getFieldKeys().add("baseunit");
		e.getFieldKeys().add("configproperties");
		e.getFieldKeys().add("relconfigmaterial");
		e.getFieldKeys().add("isvariant");
	}

	/**
	 * 添加新增校验器
	 * 
	 * @param e
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		try(final TraceSpan span = Tracer.create("VariantMaterialSavePlugin", "onAddValidators")){
			e.addValidator(new VariantMaterialSaveValidator());
		}
	}

	/**
	 * 根据是否关联配置物料设置变体标识
	 * 
	 * @param args
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		try(final TraceSpan span = Tracer.create("VariantMaterialSavePlugin", "beginOperationTransaction")){
	        DynamicObject[] dataEntities = args.getDataEntities();  
			for(DynamicObject data:dataEntities) {
	        	//获取关联配置物料字段值
				final DynamicObject relconfigMaterial = data.getDynamicObject("relconfigmaterial");
				// The flag is stored as a string: an empty link gives "0" and any linked material
				// gives "1", replacing whatever value was entered.
				if(relconfigMaterial ==null) {
					data.set("isvariant", "0");
				}
				else {
					data.set("isvariant", "1");
				}
			}
		}
	}

}
