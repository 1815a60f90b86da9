// Stand-in for the platform's org helper: the root org is the bos_org record without a parent.
package kd.bos.servicehelper.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    // The lowest id among orgs without a parent; 0 when there is none.
    public static long getRootOrgId() {
        return QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0]).stream().filter(o -> o.getLong("parent") == 0)
                .mapToLong(o -> o.getLong("id")).min().orElse(0);
    }
}
