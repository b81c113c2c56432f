/*
 * Builds a readable caption for a dotted property path by walking from the main entity type into
 * each referenced basic data type, taking one display name per segment.
 */
package kd.bd.sbd.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体解析工具类
 */
public class EntityParseHelper {

    /**
     * 字段完整标题：按路径逐级取属性标题，以"."连接，如"material.name"得到"物料.名称"
     */
    public static String buildPropFullCaption(MainEntityType mainType, String propPath) {
        StringBuilder caption = new StringBuilder();
        EntityType type = mainType;
        for (String name : propPath.split("\\.")) {
            // Once the walk passes a property that is not basic data, type becomes null and every
            // later segment keeps its raw name. For example, a text field followed by ".x" yields
            // its caption plus ".x".
            IDataEntityProperty prop = type == null ? null : type.findProperty(name);
            if (caption.length() > 0) {
                caption.append('.');
            }
            caption.append(prop == null || prop.getDisplayName() == null ? name : prop.getDisplayName().getLocaleValue());
            // Only a basic data property leads to a nested type, which is loaded by its base
            // entity id.
            type = prop instanceof BasedataProp
                    ? MetadataServiceHelper.getDataEntityType(((BasedataProp) prop).getBaseEntityId()) : null;
        }
        return caption.toString();
    }
}
