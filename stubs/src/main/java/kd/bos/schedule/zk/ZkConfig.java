// Stand-in for the platform's scheduler cluster config: this machine is the executor.
package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ZkConfig {
    public static String getExecutorServerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
