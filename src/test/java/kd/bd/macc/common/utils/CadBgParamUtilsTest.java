/*
 * Reads parameters by key from cad_bgparam or im_invdbparam and falls back to the given default
 * when a key is missing or cannot be parsed.
 */
package kd.bd.macc.common.utils;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.host.TestData;

class CadBgParamUtilsTest {

    @Test
    void parametersByKeyWithDefaults() {
        TestData.reset();
        save("cad_bgparam", "key", "considerOrgCtrl", "value", "0");
        save("cad_bgparam", "key", "days", "value", "7");
        save("cad_bgparam", "key", "bad", "value", "x");
        save("im_invdbparam", "key", "n", "value", "3");

        assertEquals("0", CadBgParamUtils.getCadBgParamForString("considerOrgCtrl", "1"));
        // "n" is stored only in im_invdbparam, so the cad_bgparam lookup returns the default "1".
        assertEquals("1", CadBgParamUtils.getCadBgParamForString("n", "1"));
        assertEquals(7, CadBgParamUtils.getCadParamForInt("days", 1));
        // "x" is not an integer, so the default 1 is returned instead of an error.
        assertEquals(1, CadBgParamUtils.getCadParamForInt("bad", 1));
        assertEquals(2, CadBgParamUtils.getCadParamForInt("none", 2));
        assertEquals(3, CadBgParamUtils.getScmParamForInt("n", 0));
        // "days" exists only in cad_bgparam, so the lookup in the other table falls back to "d".
        assertEquals("d", CadBgParamUtils.getScmParamForString("days", "d"));
    }
}
