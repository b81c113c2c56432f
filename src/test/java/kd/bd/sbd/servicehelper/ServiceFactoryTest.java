/*
 * Checks that ServiceFactory returns the same instance for repeated lookups, whether the lookup
 * uses a name or the interface class, and that an unknown name throws with a message naming it.
 */
package kd.bd.sbd.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.mservice.api.RequireTypeService;

class ServiceFactoryTest {

    @Test
    void registryGivesOneInstancePerNameAndRefusesUnknownNames() {
        assertSame(ServiceFactory.getService("NoUpdateInvService"), ServiceFactory.getService("NoUpdateInvService"));
        // Looking up by class resolves to the same instance as looking up by the simple name
        // RequireTypeService.
        assertSame(ServiceFactory.getService("RequireTypeService"), ServiceFactory.getService(RequireTypeService.class));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        // The exception message begins with the unknown name, followed by a fixed not-found
        // suffix.
        assertEquals("NoSuchService对应的服务实现未找到。", e.getMessage());
    }
}
