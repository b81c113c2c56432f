/*
 * Looks up the parent view by the show parameter's parent page id and returns every entry of its
 * page cache, or null when either the view or the cache service is missing.
 */
package kd.bd.sbd.business.pdm.helper;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 页面缓存工具类
 */
public class PageCacheHelper {

    /**
     * 父页面的页面缓存；没有父页面时返回null
     */
    public static Map<String, String> getParentPageCache(IFormView view) {
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return null;
        }
        IPageCache pageCache = parentView.getService(IPageCache.class);
        return pageCache == null ? null : pageCache.getAll();
    }
}
