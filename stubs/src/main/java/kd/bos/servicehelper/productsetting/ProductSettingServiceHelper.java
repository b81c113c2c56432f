// Stands in for the host platform's class of that name: the product mode's settings.
package kd.bos.servicehelper.productsetting;

import kd.host.ProductMode;

public class ProductSettingServiceHelper {
    /** Whether the product mode restricts (blacklists) the feature of the application. */
    public static boolean hasBlackFeature(String appId, String feature) {
        return ProductMode.isRestricted(appId, feature);
    }
}
