package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 跟踪号服务
 */
@SdkPublic
public interface TrackNumberService {

    /**
     * 自动生成跟踪号
     *
     * @param params 参数，bills、billNumber、billType、entityName、entryName、materialColName、seqColName、
     *               tracknumberColName、requiretypeColName、rule（可空）
     * @return {分录id（无分录时为单据id）:跟踪号}，及 DELTRACKNUMBER
     * @throws KDException
     */
    Map<String, Object> autoGenerateTrackNumber(Map params) throws KDException;

    /**
     * 修改跟踪号
     *
     * @param trackNumbers 修改的单据行的id、修改后的跟踪号 id,trackno
     * @throws KDException
     */
    void updateTrackNumber(Map<String, Map<String, Object>> trackNumbers) throws KDException;

    /**
     * 删除跟踪号
     *
     * @param sourceBillEntryId 删除的单据行的id
     * @return null
     * @throws KDException
     */
    String deleteTrackNumber(List<String> sourceBillEntryId) throws KDException;

}
