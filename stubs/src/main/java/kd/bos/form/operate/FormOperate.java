// Stands in for the host platform's class of that name: an operation run from a form.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateName, IFormView view) {
        super(operateKey, operateName, view);
    }
}
