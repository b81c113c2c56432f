// Stands in for the host platform's class of that name: applications by number (bos_devportal_bizapp rows).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = MemoryStore.load("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumber)}, null, 1);
        if (apps.isEmpty()) {
            throw new IllegalArgumentException("no application " + appNumber);
        }
        return new AppInfo(apps.get(0).getString("id"));
    }

    public static class AppInfo {
        private final String id;

        public AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
