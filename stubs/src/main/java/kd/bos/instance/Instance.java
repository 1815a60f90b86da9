// Stand-in for the platform's instance info: this JVM.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
    public static String getInstanceId() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
