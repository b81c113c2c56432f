// Stands in for the host platform's class of that name: a convert plug-in bound to a conversion rule.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
