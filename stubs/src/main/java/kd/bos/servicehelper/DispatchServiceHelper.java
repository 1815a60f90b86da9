// Stand-in for the platform's call of another app's service by name; services are listed in services.properties files (app's at the root, stand-in's in standin/).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = app + "." + service;
        try {
            List<URL> urls = Collections.list(DispatchServiceHelper.class.getClassLoader().getResources("services.properties"));
            urls.addAll(Collections.list(DispatchServiceHelper.class.getClassLoader().getResources("standin/services.properties")));
            for (URL url : urls) {
                Properties services = new Properties();
                try (InputStream in = url.openStream()) {
                    services.load(in);
                }
                String className = services.getProperty(key);
                if (className != null) {
                    Object impl = Class.forName(className).getConstructor().newInstance();
                    for (Method m : impl.getClass().getMethods()) {
                        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                            return m.invoke(impl, args);
                        }
                    }
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDBizException(e.getCause(), BosErrorCode.systemError, e.getCause().toString());
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDBizException(e, BosErrorCode.systemError, e.toString());
        }
        throw new KDBizException("Unknown service " + cloud + "." + key + "." + method);
    }
}
