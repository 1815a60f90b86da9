// Stand-in for the pmtm app's IndustryProdivityService (package chosen here): daily productivity hours of entity pmtm_prodivity.
package kd.mmc.pmtm.business.service;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IndustryProdivityServiceImpl {
    // Hours of all industries per day, from the day of start to the day of end, keyed by local midnight.
    public Map<Date, BigDecimal> getIndustryProdivityAmount(Long start, Long end) {
        Date from = DateUtils.truncate(new Date(start), Calendar.DATE);
        Date to = DateUtils.addDays(DateUtils.truncate(new Date(end), Calendar.DATE), 1);
        Map<Date, BigDecimal> hours = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pmtm_prodivity", "prodate,hours",
                new QFilter("prodate", ">=", from).and("prodate", "<", to).toArray())) {
            hours.merge(DateUtils.truncate(row.getDate("prodate"), Calendar.DATE), row.getBigDecimal("hours"), BigDecimal::add);
        }
        return hours;
    }
}
