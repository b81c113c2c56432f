// Stands in for the host platform's class of that name: the cache of flex entity metadata.
package kd.bos.entity.flex;

public class FlexEntityMetaUtils {
    /** There is no flex metadata cache here, so there is nothing to clear. */
    public static void clearFlexEntityMeta() {
    }
}
