package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 编码规则服务
 */
@SdkPublic
public interface LotCodeRuleService {

    /**
     * 生成批号
     *
     * @param dataEntity 头数据
     * @param entityEntry 分录映射,{"entry":"entryentity"}
     * @return 批号映射 ,{行号:批号}
     * @throws KDException
     */
    Map<Integer,String> getLotCode(DynamicObject dataEntity,Map<String,String> entityEntry)throws KDException;

    /**
     * // 根据id（物料、物料分类、BOX）
     *
     * @param dataEntity 头数据
     * @param entryDate 分录数据 parentloc, parentspec, loc, spec,
     *                  id是每一行的大Id
     * @param entityEntry 分录映射,{"entry":"entryentity"}
     * @return 批号映射，{行号:批号}
     * @throws KDException
     */
    Map<Integer,String> getLotCode(DynamicObject dataEntity,DynamicObjectCollection entryDate,Map<String,String> entityEntry)throws KDException;

    /**
     * 生成序列号
     *
     * @param dataEntity 头数据
     * @param snAndIds 参数列表，snAndIds={snNumber：生成几个sec, ids: 规则ID列表}
     * @return 序列号列表
     * @throws KDException
     */
    List<String> getSnCodeNum(DynamicObject dataEntity, Map<String,Object> snAndIds)throws KDException;

    /**
     * 批号设置页面生成批号的示例数据
     *
     * @param  entrys 列表
     * @return 示例数据
     */
    String buildExampleData(DynamicObjectCollection entrys);

}
