// Stand-in implementation of the platform's org service over bos_org_structure.
package kd.bos.org.api;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceImpl implements IOrgService {
    // Distinct ids of the orgs in the structure rows of that view scheme.
    @Override
    public List<Long> getAllOrg(String viewSchemeNumber) {
        return QueryServiceHelper.query("bos_org_structure", "org", new QFilter("view.number", "=", viewSchemeNumber).toArray())
                .stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }
}
