/*
 * Implements the track number service by passing each call unchanged to a TrackNumberProcessor,
 * which generates, updates and deletes track numbers.
 */
package kd.bd.sbd.mservice;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.business.helper.TrackNumberProcessor;
import kd.bd.sbd.mservice.api.TrackNumberService;
import kd.bos.exception.KDException;

/**
 * 跟踪号服务：跟踪号的生成、修改和删除由 TrackNumberProcessor 完成
 */
public class TrackNumberServiceImpl implements TrackNumberService {

    /**
     * Created with the service, so all three methods of one instance share this processor.
     */
    private final TrackNumberProcessor processor = new TrackNumberProcessor();

    @Override
    public Map<String, Object> autoGenerateTrackNumber(Map params) throws KDException {
        return processor.autoGenerateTrackNumber(params);
    }

    @Override
    public void updateTrackNumber(Map<String, Map<String, Object>> trackNumbers) throws KDException {
        processor.updateTrackNumber(trackNumbers);
    }

    @Override
    public String deleteTrackNumber(List<String> sourceBillEntryId) throws KDException {
        return processor.deleteTrackNumber(sourceBillEntryId);
    }
}
