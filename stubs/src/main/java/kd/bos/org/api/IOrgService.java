// Stand-in for the platform's org service interface.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> getAllOrg(String viewSchemeNumber);
}
