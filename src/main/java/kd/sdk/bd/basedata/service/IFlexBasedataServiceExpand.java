package kd.sdk.bd.basedata.service;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPublic;

/**
 * 弹性域扩展点
 *
 */
@SdkPublic
public interface IFlexBasedataServiceExpand {
    /**
     * 弹性域项F7选择前触发
     *
     * @param beforeF7SelectEvent F7选择前事件
     */
    void beforeFlexItemF7(BeforeF7SelectEvent beforeF7SelectEvent);
}
