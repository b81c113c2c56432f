/*
 * Builds QFilter arrays for looking up master data created by one organization. Lookups can go by
 * number, or by case-insensitive name within four partner types. A separate query matches id
 * number, name and a fixed type value.
 */
package kd.bd.master.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bd.master.enums.PartnerType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ValidatorConstructUtil {
	
	/**
	 * 根据编码查询主数据
	 * @param numbers    查询编码
	 * @param createorg  数据创建组织
	 * @return a QFilter[] 
	 */
	public static QFilter[] getNumberQFilter( Object numbers , Object createorg ){
		// numbers is used as the operand of an "in" test, while createorg must match exactly.
		QFilter qf1 = new QFilter("number", QCP.in, numbers);
		QFilter qf2 = new QFilter("createorg", QCP.equals, createorg);
		return new QFilter[]{qf1,qf2};
	}
	
	/**
	 * 根据名称查询主数据
	 * @param names     查询名称
	 * @param createorg 数据创建组织  
	 * @return a QFilter[] 
	 */
	public static QFilter[] getNameQFilter( Object names , Object createorg ){
		QFilter qf1 = new QFilter("createorg", QCP.equals, createorg);
		@SuppressWarnings("unchecked")
		Set<String> orginNames = (Set<String>)names;
		Set<String> lowerNames = null;
		if(orginNames.size() > 0){
			lowerNames = new HashSet<String>(orginNames.size());
			// Lower-casing matches the "lower(name)" column, so "ABC" and "abc" both hit a stored
			// name "Abc".
			for(String lowerName : orginNames){
				lowerNames.add(lowerName.toLowerCase());
			}
		}
		QFilter qf2 = new QFilter("lower(name)", QCP.in, lowerNames);
		List<String> typeList = new LinkedList<String>();
		// Restricts matches to these four partner types.
		typeList.add( PartnerType.CORPORATEENTERPRISES.getValue() );
		typeList.add( PartnerType.NOCORPORATEENTERPRISES.getValue() );
		typeList.add( PartnerType.NONENTERPRISEUNIT.getValue() );
		typeList.add( PartnerType.INDIVIDUALHOUSEHOLD.getValue() );
		QFilter qf3 = new QFilter("type", QCP.in, typeList);
		
		return new QFilter[]{qf1,qf2,qf3};
	}
	
	/**
	 * 根据证件号与姓名查询个人往来单位与个人
	 * @return a QFilter[] 
	 */
	@SdkDeprecated
	public static QFilter[] getNameAndIdnoQFilter( String idno, String name ) {
		// Both idno and name must be non-null; each is lower-cased to compare against the
		// lower-cased column, and type must equal "4".
		QFilter qf1 = new QFilter( "lower(idno)", QCP.equals, idno.toLowerCase() );
		QFilter qf2 = new QFilter( "lower(name)", QCP.equals, name.toLowerCase() );
		QFilter qf3 = new QFilter( "type", QCP.equals, "4" );
		return new QFilter[]{ qf1, qf2, qf3 };
	}
	
}
