// Stands in for the host platform's interface of that name: a list as its plug-ins see it.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}
