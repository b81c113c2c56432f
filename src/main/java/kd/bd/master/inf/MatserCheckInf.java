package kd.bd.master.inf;

import java.util.List;

import kd.bd.master.vo.ErrorVo;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 主数据的校验方法，需要校验的主数据实现此接口
 */
@SdkDeprecated
public interface MatserCheckInf {

    /**
     * 人员类型主数据的校验
     *
     * @param datas 需要校验的数据
     * @return 校验后的错误提示
     */
    @Deprecated
    @SdkDeprecated
    List<ErrorVo> checkPersonData(List<ExtendedDataEntity> datas);

    /**
     * 人员类型主数据的校验
     *
     * @param datas 需要校验的数据
     * @param operate 操作
     * @return 校验后的错误提示
     */
    List<ErrorVo> checkPersonData(List<ExtendedDataEntity> datas, String operate);

    /**
     * 非人员类型主数据的校验，如编码、名称等
     *
     * @param datas 需要校验的数据
     * @return 校验后的错误提示
     */
    @Deprecated
    @SdkDeprecated
    List<ErrorVo> checkOtherData(List<ExtendedDataEntity> datas);

    /**
     * 非人员类型主数据的校验，如编码、名称等
     *
     * @param datas 需要校验的数据
     * @param operate 操作
     * @return 校验后的错误提示
     */
    List<ErrorVo> checkOtherData(List<ExtendedDataEntity> datas, String operate);

}
