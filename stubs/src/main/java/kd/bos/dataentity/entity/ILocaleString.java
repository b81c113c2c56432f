// Stands in for the host platform's interface of that name.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);
}
