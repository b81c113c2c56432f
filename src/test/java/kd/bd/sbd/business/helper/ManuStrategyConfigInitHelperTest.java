/*
 * Checks ManuStrategyConfigInitHelper.initMrpData on stored bd_manustrconfig records. For each
 * given id, the preset entry for the bill im_mdc_mftproorder ends up in the config, the current
 * user is written as modifier, and this account's bill-type cache key is removed. rows() renders a
 * config as strings so whole configs can be compared. The test changes the request context's
 * account and user, and @AfterEach puts them back.
 */
package kd.bd.sbd.business.helper;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.TestData;

class ManuStrategyConfigInitHelperTest {

    @AfterEach
    void restoreContext() {
        TestData.restoreContext();
    }

    /**
     * Reloads the config from storage, so asserts see what initMrpData saved. An entry for
     * im_mdc_mftproorder with demand type A and one sub-row GZ004/billentry.material renders as
     * "im_mdc_mftproorder/A GZ004=billentry.material".
     */
    private static List<String> rows(DynamicObject config) {
        return BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bd_manustrconfig").getDynamicObjectCollection("entryentity")
                .stream().map(r -> r.getString("billentity.number") + "/" + r.getString("alonedemandtype") + r.getDynamicObjectCollection("subentryentity")
                        .stream().map(s -> " " + s.getString("dimension.number") + "=" + s.getString("field")).collect(Collectors.joining()))
                .collect(Collectors.toList());
    }

    // J113
    @Test
    void initMergesThePresetRowsIntoStoredConfigs() {
        // Account 4113 and user 4113 make the cache key suffix and the modifier checkable.
        RequestContext.get().setAccountId("4113");
        RequestContext.get().setCurrUserId(4113L);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MANUSTR_CONFIG");
        // The cache entry for this account, which the helper is expected to remove.
        cache.put("MANUSTR_CONFIG_BILLTYPE_4113", "cached");
        DynamicObject bill = save("bos_entityobject", "number", "im_mdc_mftproorder");
        DynamicObject gz7 = save("bd_manustrategydim", "number", "GZ007");
        // empty has no entries. match has an entry for the same bill with a GZ007 sub-row on
        // billentry.baseqty, as in the preset, and other has GZ007 on billentry.qty.
        DynamicObject empty = save("bd_manustrconfig", "number", "IN-1");
        DynamicObject match = row("bd_manustrconfig", "number", "IN-2");
        entry(entry(match, "entryentity", "billentity", bill, "alonedemandtype", "B"), "subentryentity", "dimension", gz7,
                "field", "billentry.baseqty");
        DynamicObject other = row("bd_manustrconfig", "number", "IN-3");
        entry(entry(other, "entryentity", "billentity", bill, "alonedemandtype", "B"), "subentryentity", "dimension", gz7,
                "field", "billentry.qty");
        SaveServiceHelper.save(new DynamicObject[] {match, other});

        ManuStrategyConfigInitHelper.initMrpData(List.of(empty.getPkValue(), match.getPkValue(), other.getPkValue()));

        // The preset has demand type "A" and sub-rows GZ004, GZ005 and GZ007.
        List<String> preset = List.of("im_mdc_mftproorder/A GZ004=billentry.material GZ005=billentry.warehouse GZ007=billentry.baseqty");
        assertEquals(preset, rows(empty));
        // match keeps its own GZ007 sub-row first and gets the other preset sub-rows after it. Its
        // demand type becomes "A" instead of "B".
        assertEquals(List.of("im_mdc_mftproorder/A GZ007=billentry.baseqty GZ004=billentry.material GZ005=billentry.warehouse"), rows(match));
        // other's GZ007 row on a different field leaves it exactly equal to the preset.
        assertEquals(preset, rows(other));
        assertEquals(4113L, BusinessDataServiceHelper.loadSingle(empty.getPkValue(), "bd_manustrconfig").getLong("modifier"));
        assertNull(cache.get("MANUSTR_CONFIG_BILLTYPE_4113"));
    }
}
