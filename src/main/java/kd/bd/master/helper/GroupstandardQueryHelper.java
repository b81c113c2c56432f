/*
 * Prepares group-standard entry rows for exporting master data. getGroupStand queries the
 * group-standard detail rows for a set of master ids and caches them by master id. It also caches
 * the standard and group objects those rows reference, in maps held by the instance's
 * groupStandExportVo. setExportGroupStand then reads those maps to append one entry_groupstandard
 * row per cached detail to a master object. It must therefore run on the same instance after
 * getGroupStand has covered that object's id.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.GroupStandExportVo;
import kd.bd.master.vo.GroupStandMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 功能描述：集团标准转换通用类
 * 
 */
@SdkDeprecated
public class GroupstandardQueryHelper {
	
	/**
	 * Shared by both methods, so each instance keeps its own caches across calls.
	 */
	private GroupStandExportVo groupStandExportVo = new GroupStandExportVo();
	/** 
      * 自定义查询集团标准<br>
     *    
     * @param type 表单标识
     * @param queryValues 需要查询的主数据集合
     * @param dynamicObjectType 主数据元数据类型
     * @param groupstandardType 集团标准元数据类型
     * @param ids   主数据Id集合
	*/
	public void getGroupStand(String type,DynamicObject[] queryValues,DynamicObjectType dynamicObjectType,DynamicObjectType groupstandardType,Set<Long> ids){
		
		// These maps are filled in place here and read back through the same getters in
		// setExportGroupStand.
		Map<Long,List<DynamicObject>> groupDetailMap=groupStandExportVo.getGroupDetailMap();
		Map<Long,DynamicObject> standardMap=groupStandExportVo.getStandardMap();
		Map<Long,DynamicObject> groupMap=groupStandExportVo.getGroupMap();
		
		// type must be registered in both GroupStandMap tables, or the lookups below dereference
		// null.
		QFilter[] filters={new QFilter(GroupStandMap.getGroupstandmap().get(type).getName(),"in",ids)};	
		  
		// Masters without an entry_groupstandard property get nothing queried.
		if(dynamicObjectType.getProperty("entry_groupstandard")!=null){			
			Set<Long> standardIds=new HashSet<>();
			Set<Long> gourpIds=new HashSet<>();
			List<DynamicObject> groupDetail=null;
			// Selects the detail id, the standard and group ids, and the master id through the
			// per-type link field, e.g. id,standard.id,group.id followed by that field's .id.
			StringBuilder sb=new StringBuilder("id,standard.id,group.id,");
			sb.append(GroupStandMap.getGroupstandmap().get(type).getName());
			sb.append(".id");
			DynamicObjectCollection loads=QueryServiceHelper.query(GroupStandMap.getGroupmap().get(type).getGroupDetail(), sb.toString(),filters);	
			for (DynamicObject groupStandard : loads) {
				//获取集团标准详情的关联主数据ID，因为需要根据主数据ID获取每一组集团标准详情信息				
				Long id = groupStandard.getLong(GroupStandMap.getGroupstandmap().get(type).getName()+".id");
			    groupDetail = groupDetailMap.get(id);
			    // The list for each master id is created the first time it is seen and appended to
			    // afterwards, so the rows of one master collect in query order.
			    if(groupDetail==null){
			    	groupDetail=new ArrayList<>();
			    }
				//将集团标准详情以关联主数据ID为key,保存在集合中
				groupDetail.add(groupStandard);
				groupDetailMap.put(id, groupDetail);
				// Ids already in the cache are skipped, so repeat calls load only new standards
				// and groups.
				if(groupstandardType.getProperty("standardid")!=null && !standardMap.containsKey(groupStandard.getLong("standard.id"))){
					//如果主数据中有集团标准这个字段，则获取集团标准详情中的集团标准ID，保存到集合中
					standardIds.add(groupStandard.getLong("standard.id"));
				}
				if(groupstandardType.getProperty("groupid")!=null && !groupMap.containsKey(groupStandard.getLong("group.id"))){
					//如果主数据中有集团这个字段，则获取集团标准详情中的集团ID，保存到集合中
					gourpIds.add(groupStandard.getLong("group.id"));
				}
			}
			
			if(!standardIds.isEmpty()){
				DynamicObjectType dt=EntityMetadataCache.getDataEntityType(GroupStandMap.getGroupmap().get(type).getGroupstandard());
				// All missing standards are loaded in one batch using the standard entity's
				// metadata and stored by id.
				DynamicObject[] standards=BusinessDataServiceHelper.load(standardIds.toArray(new Object[standardIds.size()]),dt);
				if(standards!=null && standards.length>0){
					for (DynamicObject groupstandard : standards) {
						standardMap.put(groupstandard.getLong("id"), groupstandard);
					}	
				}
				
			}
			
            if(!gourpIds.isEmpty()){
            	DynamicObjectType dt=EntityMetadataCache.getDataEntityType(GroupStandMap.getGroupmap().get(type).getGroup());
				DynamicObject[] groups=BusinessDataServiceHelper.load(gourpIds.toArray(new Object[gourpIds.size()]),dt);
				if(groups!=null && groups.length>0){
					for (DynamicObject group : groups) {
						groupMap.put(group.getLong("id"), group);
					}	
				} 
			}
		}	
	}
	
	/** 
       * 集团标准转换为导出模板数据<br>
      *    
      * @param dynamicObjectType 主数据元数据类型
      * @param dynamicObject 主数据元数据
	 */
	@SdkDeprecated
	public void setExportGroupStand(DynamicObjectType dynamicObjectType,DynamicObject dynamicObject){
		
		DynamicObject groupstandard=null;
		
		if(dynamicObjectType!=null && dynamicObjectType.getProperty("entry_groupstandard")!=null){
			// Details are looked up by the object's primary key, which has to match the Long keys
			// that getGroupStand used.
			List<DynamicObject> groupDetail=groupStandExportVo.getGroupDetailMap().get(dynamicObject.getPkValue());
			if(groupDetail!=null && groupDetail.size()>0){
				DynamicObjectType groupstandardType=dynamicObject.getDynamicObjectCollection("entry_groupstandard").getDynamicObjectType();
				for (DynamicObject data : groupDetail) {
					// A fresh entry row is built for each detail; standard or group is left null
					// when it was not cached.
					groupstandard=new DynamicObject(groupstandardType);
					if(groupstandardType.getProperty("id")!=null){
						groupstandard.set("id", data.get("id"));
					}
					if(groupstandardType.getProperty("standardid")!=null){
						DynamicObject standard=groupStandExportVo.getStandardMap().get(data.getLong("standard.id"));
						groupstandard.set("standardid", standard);
					}
					if(groupstandardType.getProperty("groupid")!=null){
						DynamicObject group=groupStandExportVo.getGroupMap().get(data.getLong("group.id"));
						groupstandard.set("groupid", group);
					}
					// Rows are appended, so existing entries stay, and calling this twice for one
					// object adds each detail twice.
					dynamicObject.getDynamicObjectCollection("entry_groupstandard").add(groupstandard);
				}			
			}
		}	
	}
	
}
