/*
 * Delegates person and other-data validation to the MatserCheckInf given at construction and
 * returns its errors in a new list. Null or empty input returns an empty list without calling the
 * delegate.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bd.master.inf.MatserCheckInf;
import kd.bd.master.vo.ErrorVo;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 功能描述：主数据校验辅助类
 * 
 */
public class MasterCheckHelper {
	
	private MatserCheckInf matserCheckInf;
	
	//构造函数
	public MasterCheckHelper(MatserCheckInf matserCheckInf){
		this.matserCheckInf=matserCheckInf;
	}
	
	/**
	 * Leaves matserCheckInf null; the check methods then throw NullPointerException on non-empty
	 * input, so validation needs the other constructor.
	 */
	public MasterCheckHelper(){}

	/** 
	 *  检验人员数据(已过期)
	 *   
	 * @param dataEntities 
	 * @return List<ErroVo>
	 */
	@Deprecated
	public List<ErrorVo> checkPersonData(List<ExtendedDataEntity> dataEntities) {
		List<ErrorVo> result=new ArrayList<>();
		if(dataEntities!=null && dataEntities.size()>0){
			result.addAll(matserCheckInf.checkPersonData(dataEntities));
		}
		return result;
	}
		/** 
		 *  检验所有数据(已过期)
		 *  
		 * @param dataEntities 
		 * @return List<ErroVo>
		 */
	@Deprecated
	public List<ErrorVo> checkOtherData(List<ExtendedDataEntity> dataEntities) {
		List<ErrorVo> result=new ArrayList<>();
		if(dataEntities!=null && dataEntities.size()>0){
			result.addAll(matserCheckInf.checkOtherData(dataEntities));
		}
		return result;
	}
	
	/** 
	 *  检验人员数据
	 *
	 * @param dataEntities 
	 * @param op 操作
	 * @return List<ErroVo>
	 */
	@SdkDeprecated
	public List<ErrorVo> checkPersonData(List<ExtendedDataEntity> dataEntities, String op) {
		// The overloads that take op pass the operation through to the delegate; otherwise they
		// behave like the deprecated ones.
		List<ErrorVo> result=new ArrayList<>();
		if(dataEntities!=null && dataEntities.size()>0){
			result.addAll(matserCheckInf.checkPersonData(dataEntities,op));
		}
		return result;
	}
    
	/** 
	 *  检验所有数据
	 *  
	 * @param dataEntities 
	 * @param op 操作
	 * @return List<ErroVo>
	 */
	@SdkDeprecated
	public List<ErrorVo> checkOtherData(List<ExtendedDataEntity> dataEntities, String op) {
		List<ErrorVo> result=new ArrayList<>();
		if(dataEntities!=null && dataEntities.size()>0){
			result.addAll(matserCheckInf.checkOtherData(dataEntities, op));
		}
		return result;
	}
	
}
