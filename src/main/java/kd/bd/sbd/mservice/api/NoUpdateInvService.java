package kd.bd.sbd.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * Every lookup is scoped by entity number and bill type. Three methods map each requested id to a
 * code string, while getNewNoUpdateFields takes id sets grouped per key and returns String keys.
 */
public interface NoUpdateInvService {

	/**
	 * 返回一：3：不可改。2：库存可改。1：需求可改
	 * 
	 * @param entityNumber
	 * @param billType
	 * @param ids
	 * @return
	 */
	Map<Object, String> getNoUpdateFields(String entityNumber,String billType,Set<Object> ids);
	/**
	 * @param entityNumber
	 * @param billType
	 * @param field_requireType
	 * @return
	 */
	Map<String, String> getNewNoUpdateFields(String entityNumber, String billType,
			Map<Object, Set<Object>> field_requireType);

	/**
	 * 返回一：3：不可改。2：库存可改。1：需求可改
	 * @param entityNumber
	 * @param billType
	 * @param ids
	 * @return
	 */
	Map<Object, String> getNoUpdateFieldsByRequireType(String entityNumber,String billType,Set<Object> ids);

	/**
	 * 返回一：3：不可改。2：库存可改。1：需求可改
	 * @param entityNumber
	 * @param billType
	 * @param requireType
	 * @param ids
	 * @return
	 */
	Map<Object, String> getNoUpdateFieldsByRequireTypes(String entityNumber,String billType,String requireType,Set<Object> ids);

}
