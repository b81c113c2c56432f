// Stands in for the host platform's class of that name: the cache of flex form metadata.
package kd.bos.form.flex;

public class FlexFormMetaUtils {
    /** There is no flex form metadata cache here, so there is nothing to clear. */
    public static void clearFlexFormMeta() {
    }
}
