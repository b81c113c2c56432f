// Stands in for the host platform's class of that name: a flex property and its display style.
package kd.bos.entity.flex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FlexProperty {

    public enum DisplayProperty {
        Number("1"), Name("2"), NumberAndName("3");

        private final String value;

        DisplayProperty(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** By code ("1") or by name ("Name"); null when neither matches. */
        public static DisplayProperty forValue(String value) {
            for (DisplayProperty p : values()) {
                if (p.value.equals(value) || p.name().equalsIgnoreCase(value)) {
                    return p;
                }
            }
            return null;
        }
    }

    /** The display style as JSON text, e.g. {"displayProperty":"2"}. */
    public class DisplayStyle {
        private final JSONObject style;

        public DisplayStyle(String text) {
            JSONObject parsed = text == null || text.trim().isEmpty() ? null : JSON.parseObject(text);
            style = parsed == null ? new JSONObject() : parsed;
        }

        public void setDisplayProperty(DisplayProperty property) {
            style.put("displayProperty", property == null ? null : property.getValue());
        }

        @Override
        public String toString() {
            return style.toJSONString();
        }
    }
}
