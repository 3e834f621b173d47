// Stand-in for the host platform: the submit operation invoked on a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {

    public Submit(String operateKey) {
        super(operateKey, "submit");
    }
}
