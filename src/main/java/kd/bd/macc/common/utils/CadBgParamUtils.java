/*
 * Reads named settings from two backend parameter entities, cad_bgparam and im_invdbparam. Each
 * lookup is a single-row query on the key field that fetches only the value field. The string
 * readers return the stored text. The int readers convert it, and fall back to the caller's
 * default when no row matches or the conversion throws, logging the key in that case. Every call
 * queries again, and nothing is cached or shared between calls.
 */
package kd.bd.macc.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 后台参数维护工具类
 */
public class CadBgParamUtils {
    /**
     * Used by both int readers to record the key whose stored value could not be read as an int.
     */
    public static final Log logger = LogFactory.getLog(CadBgParamUtils.class);

    /**
     * 获取后台参数维护(cad_bgparam)配置值
     */
    public static String getCadBgParamForString(String paramKey,String defaultVal){
        QFilter qFilter = new QFilter("key","=",paramKey);
        DynamicObject dy=QueryServiceHelper.queryOne("cad_bgparam","value",new QFilter[]{qFilter});
        // Only a missing row gives the default; when a row is found, its value is returned as
        // stored.
        if(dy==null){
            return defaultVal;
        }
        return dy.getString("value");
    }
    public static int getCadParamForInt(String paramKey,int defaultVal){
        QFilter qFilter = new QFilter("key","=",paramKey);
        DynamicObject dy=QueryServiceHelper.queryOne("cad_bgparam","value",new QFilter[]{qFilter});
        if(dy!=null){
            try{
                return dy.getInt("value");
            }catch(Exception ex){
                logger.error("后台参数维护的类型不匹配：{}",paramKey);
                return defaultVal;
            }
        }
        return defaultVal;
    }

    /**
     * 获取供应链后台参数维护(im_invdbparam)配置值
     */
    public static String getScmParamForString(String paramKey,String defaultVal){
        QFilter qFilter = new QFilter("key","=",paramKey);
        DynamicObject dy=QueryServiceHelper.queryOne("im_invdbparam","value",new QFilter[]{qFilter});
        if(dy==null){
            return defaultVal;
        }
        return dy.getString("value");
    }
    /**
     * Same lookup and fallback as getCadParamForInt, but against im_invdbparam.
     */
    public static int getScmParamForInt(String paramKey,int defaultVal){
        QFilter qFilter = new QFilter("key","=",paramKey);
        DynamicObject dy=QueryServiceHelper.queryOne("im_invdbparam","value",new QFilter[]{qFilter});
        if(dy!=null){
            try{
                return dy.getInt("value");
            }catch(Exception ex){
                logger.error("后台参数维护的类型不匹配：{}",paramKey);
                return defaultVal;
            }
        }
        return defaultVal;
    }

}
