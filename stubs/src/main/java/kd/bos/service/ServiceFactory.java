// Stand-in for the platform's service registry.
package kd.bos.service;

import java.util.Map;

import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgServiceImpl;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(IOrgService.class, new OrgServiceImpl());

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
