/*
 * Holds a default text with its resource key and project, and resolves the localized text through
 * ResManager on every loadKDString call. The text therefore follows the language in effect at call
 * time, not at construction.
 */
package kd.bd.master.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：保存文本与资源标识，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String text;

    private final String resourceKey;

    private final String project;

    public MultiLangEnumBridge(String text, String resourceKey, String project) {
        this.text = text;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceKey, project);
    }
}
