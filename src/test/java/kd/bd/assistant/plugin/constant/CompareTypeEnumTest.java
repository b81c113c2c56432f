/*
 * Checks that every CompareTypeEnum constant can be found by its id, and that an operator builds
 * JavaScript text from a field name and a value.
 */
package kd.bd.assistant.plugin.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompareTypeEnumTest {

    @Test
    void operatorsAreFoundByIdWithNameAndScriptText() {
        assertEquals(44, CompareTypeEnum.values().length);
        // Each constant comes back from of() for its own id, so no two of the 44 constants share
        // an id.
        assertTrue(Arrays.stream(CompareTypeEnum.values()).allMatch(v -> CompareTypeEnum.of(v.getId()) == v));
        CompareTypeEnum equal = CompareTypeEnum.of("67");
        assertEquals(CompareTypeEnum.EQUAL, equal);
        assertEquals("等于", equal.getShowName());
        assertEquals("amount == 5", equal.getJs("amount", "5"));
        // The value is placed between the brackets exactly as given, with its spaces, and each
        // element is matched as a substring of x.toString().
        assertEquals("([ 'a','b' ].some(function(v) { return x.toString().indexOf(v) >= 0; }))",
            CompareTypeEnum.IN.getJs("x", " 'a','b' "));
        assertEquals("name.startsWith('K')", CompareTypeEnum.LEFTLIKE.getJs("name", "'K'"));
        // An unknown id gives null from of() and false from containById, while isNotSupportType is
        // true for "10" and false for "67".
        assertNull(CompareTypeEnum.of("999"));
        assertFalse(CompareTypeEnum.containById("999"));
        assertTrue(CompareTypeEnum.isNotSupportType("10"));
        assertFalse(CompareTypeEnum.isNotSupportType("67"));
    }
}
