// Stands in for the host platform's interface of that name: an entity's extra org filter for base data.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    QFilter getExtendOrgQFilter();
}
