/*
 * Supplies batch import with the UI keys to lock by default: the two radio fields radiofield1 and
 * radiofield2, in a new list on every call.
 */
package kd.bd.assistant.plugin.basedata.descasstacttype;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 导入插件
 */
public class DescAsstactTypeBatchImportPlugin extends BatchImportPlugin 
{
    public List<String> getDefaultLockUIs ()
    {
        List<String> lockUIs = new ArrayList<> (2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }
}
