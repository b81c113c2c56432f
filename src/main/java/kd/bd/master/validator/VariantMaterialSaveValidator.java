/*
 * Validates variant materials of "bd_material" on save. A record that other stored materials
 * reference as their related configuration material must have configuration property "2". A record
 * that has a related configuration material must share that material's base unit and carry a
 * fitting property. Such a record must also have no BOM, which is asked of a remote BOM service.
 * References are read by a direct query of T_BD_Material, and preparePropertys requests the fields
 * read later.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 变式物料--保存校验器
 **/
public class VariantMaterialSaveValidator extends MasterDataSaveValidator {

	private static final Log logger = LogFactory.getLog(VariantMaterialSaveValidator.class);

	private Map<Long, String> auxPty = new HashMap<>();

	public VariantMaterialSaveValidator(){
		super();
		setEntityKey("bd_material");
	}

	/**
	 * Adds the fields read in validate and checkRelconfigMaterial, including the related
	 * material's base unit, so they are loaded on the data entities.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		propertys.add("baseunit");
		propertys.add("configproperties");
		propertys.add("relconfigmaterial");
		propertys.add("isvariant");
		propertys.add("relconfigmaterial.baseunit");
		return propertys;
	}

	@Override
	public void validate() {
		Map<Long, ExtendedDataEntity> pkWithEntity = new HashMap<>(8);
		List<Object> pkList = Arrays.stream(this.dataEntities).map((data) -> data.getValue("id"))
				.collect(Collectors.toList());
		// Finds stored materials whose FRELCONFIGMATERIAL points at one of the records being
		// saved, that is, records that other materials use as their configuration material.
		SqlBuilder sqlBuilder = (new SqlBuilder()).append("select FID,FRELCONFIGMATERIAL from T_BD_Material where", new Object[0]).appendIn("FRELCONFIGMATERIAL",
				pkList);
		List<Object> existsRelconfigmaterialList = new ArrayList<>();
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("sys"), sqlBuilder)) {
			while (dataSet.hasNext()) {
				Row materialRow = dataSet.next();
				Long relconfigMaterialPkValue = materialRow.getLong("FRELCONFIGMATERIAL");
				// Null or non-positive references are ignored, so an empty reference never marks a
				// record as used.
				if (relconfigMaterialPkValue != null && relconfigMaterialPkValue > 0) {
					existsRelconfigmaterialList.add(relconfigMaterialPkValue);
				}
			}
		}

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			//校验物料是否被其他物料引用
			Object pkValue = dataEntity.getValue("id");
			// The list holds Long values, so a match needs the id read from the entity to be a
			// Long as well.
			if(existsRelconfigmaterialList.contains(pkValue)){
				String configProperties = (String)dataEntity.getValue("configproperties");
				if(!"2".equals(configProperties)){
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("“物料”的字段“关联配置物料”引用了此数据，“配置属性”应该为配置件。", "BASEDATA-W-304674", "bd-master-opplugin", new Object[0]));
				}
			}
			DynamicObject relconfigMaterial = (DynamicObject)dataEntity.getValue("relconfigmaterial");
			// Only records with a related configuration material are treated as variants; they are
			// checked now and remembered by id for the BOM lookup.
			if(relconfigMaterial != null){
				pkWithEntity.put((Long)pkValue,dataEntity);
				checkRelconfigMaterial(dataEntity, relconfigMaterial);
			}
		}

		if(!pkWithEntity.isEmpty()){
			//校验是否有BOM结构
			Set<Long> setmid = new HashSet<>(8);
			setmid.addAll(pkWithEntity.keySet());
			try{
				// One remote call covers all variant ids; a Map from material id to BOM ids is
				// expected, and any other result type is skipped without adding errors.
				Object obj = DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "getMaterialAllBom", new Object[]{setmid});
				if(obj instanceof Map){
					Map<Long, Set<Long>> matAndbomids = (Map<Long, Set<Long>>)obj;
					for(Map.Entry<Long,ExtendedDataEntity> entry : pkWithEntity.entrySet()){
						Set<Long> bomids = matAndbomids.get(entry.getKey());
						if(bomids!=null && !bomids.isEmpty()){
							addErrorMessage(entry.getValue(),
									ResManager.loadKDString("变式物料不允许存在BOM结构。", "BASEDATA-W-444025", "bd-master-opplugin", new Object[0]));
						}
					}
				}
			}catch(Exception ex){
				// A failed call is logged and the save goes on as if no BOM exists.
				logger.error("调用判断是否存在BOM结构BOMSearchService.getMaterialAllBom接口失败，默认不存在BOM结构。",ex);
			}
		}

	}

	private void checkRelconfigMaterial(ExtendedDataEntity dataEntity, DynamicObject relconfigMaterial) {
		// For example, if the related material's base unit id is 1001 and this record's base unit
		// has id 1002, the unit error is added.
		Long relMaterialBaseUnitPkValue = relconfigMaterial.getLong("baseunit_id");
		DynamicObject baseUnit =  (DynamicObject)dataEntity.getValue("baseunit");
		if (!relMaterialBaseUnitPkValue.equals(baseUnit.getPkValue())) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("变式物料与“关联配置物料”的基本单位不一致，请修改。", "BASEDATA-W-168141","bd-master-opplugin", new Object[0]));
		}
		String configProperties = (String)dataEntity.getValue("configproperties");
		// The record's own property may be empty or "1"; any other value adds an error.
		if(!"1".equals(configProperties)&&StringUtils.isNotEmpty(configProperties)){
			this.addErrorMessage(dataEntity, ResManager.loadKDString("变式物料的“配置属性”应该为空。", "BASEDATA-W-220157","bd-master-opplugin", new Object[0]));
		}
		String relconfigMaterialProperties = relconfigMaterial.getString("configproperties");
		// The related material must have property "2", the same value required above of materials
		// that others reference.
		if(!"2".equals(relconfigMaterialProperties)){
			this.addErrorMessage(dataEntity, ResManager.loadKDString("变式物料的“关联配置物料”的“配置属性”应该为配置件。", "BASEDATA-W-606554","bd-master-opplugin", new Object[0]));
		}
	}
}
