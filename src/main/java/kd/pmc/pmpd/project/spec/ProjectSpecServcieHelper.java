/*
 * Static read-only lookups, with no shared state, that each build a QFilter, open a platform
 * DataSet in try-with-resources so it is closed even if iteration fails, and fold the rows into a
 * map, set or list keyed by record id. The results can be chained by id: getWorkpack returns
 * workpack ids, which match the id filter of the two job-card queries. Job-card ids then feed
 * getMroOrder, and work-area ids feed getPlanningAreaToWorkArea. Apart from the fixed display
 * order, every result comes from a fresh query, and nothing is cached between calls.
 */
package kd.pmc.pmpd.project.spec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectSpecServcieHelper {

	/***
	 *
	 * @param projectIds
	 * @return id/manageid
	 */
	public static Map<Long, Long> getWorkpack(Set<Long> projectIds) {
		QFilter idsFilter = new QFilter("project", "in", projectIds);
		Map<Long, Long> workpack = new HashMap<Long, Long>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getWorkpack",
				"pmpd_exec_workpack", "id,manageid", new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				// Rows with id 0 are skipped, and the map goes from workpack id to its manageid.
				if (row.getLong("id") != 0L) {
					workpack.put(row.getLong("id"), row.getLong("manageid"));
				}
			}
		}

		return workpack;
	}

	/***
	 *
	 * @param workPacks
	 * @return id/workarea
	 */
	public static Map<Long, Long> getJobCardToWorkpack(Set<Long> workPacks) {
		QFilter idsFilter = new QFilter("id", "in", workPacks);
		idsFilter.and("entryentity.jobcard.status", "=", 'C');
		idsFilter.and("entryentity.jobcard.enable", "=", true);
		Map<Long, Long> jobcardToWorkArea = new HashMap<Long, Long>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getJobCardToWorkpack",
				"pmpd_exec_workpack", "id,entryentity.jobcard.id,entryentity.jobcard.workarea",
				new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				// getLong returns a boxed Long, so null is checked before comparing with 0. If a
				// job card sits in several workpacks, the last row read sets its work area.
				if (row.getLong("entryentity.jobcard.id") != null && row.getLong("entryentity.jobcard.id") != 0L) {
					jobcardToWorkArea.put(row.getLong("entryentity.jobcard.id"), row.getLong("entryentity.jobcard.workarea"));
				}
			}
		}

		return jobcardToWorkArea;
	}


	/***
	 *
	 * @param workPacks
	 * @return ids of the major-work job cards
	 */
	public static Set<Long> getJobCardToWorkpackByImportWorkMark(Set<Long> workPacks) {
		QFilter idsFilter = new QFilter("id", "in", workPacks);
		idsFilter.and("entryentity.jobcard.status", "=", 'C');
		idsFilter.and("entryentity.jobcard.enable", "=", true);
		Set<Long> jobcardSet = new HashSet<Long>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getJobCardToWorkpack",
				"pmpd_exec_workpack", "id,entryentity.jobcard.id,entryentity.jobcard.workarea,entryentity.majorwork",
				new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				Boolean majorWork;
				// Majorwork is read once into a local; a null flag counts as not major, and the
				// Set drops job cards repeated across entries.
				if ((majorWork = row.getBoolean("entryentity.majorwork")) != null &&
						majorWork &&
						row.getLong("entryentity.jobcard.id") != null &&
						row.getLong("entryentity.jobcard.id") != 0L) {
					jobcardSet.add(row.getLong("entryentity.jobcard.id"));
				}
			}
		}

		return jobcardSet;
	}

	public static Map<String, Long> getWorkCategorieForId(Set<Long> workcategories) {
		QFilter idsFilter = new QFilter("id", "in", workcategories);

		// Keyed by name, so if two categories share a name the id from the later row replaces the
		// earlier one.
		Map<String, Long> workcategorieMap = new HashMap<String, Long>(workcategories.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getAllWorkCategorie",
				"mpdm_workcategories", "id,name", new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				workcategorieMap.put(row.getString("name"), row.getLong("id"));
			}
		}

		return workcategorieMap;
	}


	public static Set<Long> getWorkCategorieForName(Set<Long> workcategories) {
		QFilter idsFilter = new QFilter("id", "in", workcategories);

		Set<String> names = new HashSet<String>(3);
		names.add("RTN");
		names.add("CCP");
		names.add("MPB");
		// A row must match both filters, so the result is only those input ids whose name is one
		// of the three listed; an id with any other name is dropped.
		QFilter nameFilter = new QFilter("name", "in", names);
		Set<Long> workCategoryIds = new HashSet<Long>(workcategories.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getAllWorkCategorie",
				"mpdm_workcategories", "id,name", new QFilter[] { idsFilter, nameFilter }, null);) {
			for (Row row : ds) {
				workCategoryIds.add(row.getLong("id"));
			}
		}

		return workCategoryIds;
	}

	/**
	 * The list position gives the display rank. For example, RTN is at index 0 and MPB at index 1,
	 * so RTN sorts before MPB, and a name not in the list has indexOf -1.
	 */
	public static List<String> getWorkCategorieShowOrder() {
		List<String> list = new ArrayList<String>(16);
		list.add("RTN");

		list.add("MPB");
		list.add("CCP");
		list.add("SSI");
		list.add("SSD");
		list.add("S41");
		list.add("ADD");
		list.add("RFB");
		list.add("SPC");
		list.add("MOD");
		list.add("CAB");
		list.add("PNT");
		list.add("BDD");
		list.add("LOG");
		return list;
	}

	public static Map<Long, Map<String, Object>> getMroOrder(Set<Long> jobcards) {
		QFilter idsFilter = new QFilter("treeentryentity.workcard.id", "in", jobcards);
		Map<Long, Map<String, Object>> mroOrderMap = new HashMap<Long, Map<String, Object>>(jobcards.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getMroOrder", "pom_mroorder",
				"id,billno,treeentryentity.workcard.id,treeentryentity.resourcestatus", new QFilter[] { idsFilter },
				null);) {

			for (Row row : ds) {
				// Each row becomes its own small map holding the order id, bill number and the
				// matching entry's work card and resource status.
				Map<String, Object> mroOrder = new HashMap<String, Object>(5);
				mroOrder.put("id", row.getLong("id"));
				mroOrder.put("billno", row.getString("billno"));
				mroOrder.put("entryworkcard", row.getLong("treeentryentity.workcard.id"));
				mroOrder.put("entryresourcestatus", row.getString("treeentryentity.resourcestatus"));
				// Keyed by work card id, so when several orders or entries point at the same job
				// card, only the last row read is kept.
				mroOrderMap.put(row.getLong("treeentryentity.workcard.id"), mroOrder);
			}
		}

		return mroOrderMap;
	}

	public static Map<Long, Long> getPlanningAreaToWorkArea(Set<Long> workAreas) {
		QFilter idsFilter = new QFilter("entryentity.mpdmarea.id", "in", workAreas);
		idsFilter.and(new QFilter("status", "=", 'C'));
		idsFilter.and(new QFilter("enable", "=", true));

		Map<Long, Long> workAreaToPlanningArea = new HashMap<Long, Long>(workAreas.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getPlanningAreaToWorkArea",
				"fmm_planareaworkarea", "id,entryentity.mpdmarea.id,planningarea", new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				// Maps a work area to its planning area. A work area listed in several matching
				// records ends up with the planning area from the last row.
				workAreaToPlanningArea.put(row.getLong("entryentity.mpdmarea.id"), row.getLong("planningarea"));
			}
		}

		return workAreaToPlanningArea;
	}

	public static List<Long> getProjectToresoucePlan(Long id) {
		QFilter idsFilter = new QFilter("id", "=", id);
		List<Long> list = new ArrayList<Long>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getresoucePlan",
				"pmpd_resourceplan", "id,entry_project.projcet.id,entry_project.projcet.createtime,entry_project.projcet.ismain",
				new QFilter[] { idsFilter }, "entry_project.projcet.ismain desc,entry_project.projcet.createtime");) {
			for (Row row : ds) {
				// Empty entry rows, with a null or 0 project id, are skipped; the list keeps
				// duplicates if a project repeats.
				if (row.getLong("entry_project.projcet.id") != null && row.getLong("entry_project.projcet.id") != 0L) {
					list.add(row.getLong("entry_project.projcet.id"));
				}
			}
		}

		return list;
	}

	public static Set<Long> getresoucePlanToProject(Set<Long> ids) {
		QFilter idsFilter = new QFilter("entry_project.projcet.id", "in", ids);
		// Only resource plans whose version equals 0 are returned, as a set of plan ids, one per
		// plan even if several of its entries match.
		idsFilter.and("version", "=", 0L);
		Set<Long> set = new HashSet<Long>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getresoucePlan",
				"pmpd_resourceplan", "id,entry_project.projcet.id",
				new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				set.add(row.getLong("id"));
			}
		}

		return set;
	}

	public static Set<String> getCustomerWorkpackToName(Set<Long> keySet) {
		QFilter idsFilter = new QFilter("id", "in", keySet);
		Set<Long> customerIds = new HashSet<Long>(keySet.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getCustomerWorkpackToName",
				"pmpd_exec_workpack_manage", "id,customer_workpkgmanageid",
				new QFilter[] { idsFilter }, null);) {
			for (Row row : ds) {
				// The first pass gathers the non-zero customer_workpkgmanageid values of the given
				// manage records.
				if (row.getLong("customer_workpkgmanageid") != 0L) {
					customerIds.add(row.getLong("customer_workpkgmanageid"));
				}
			}
		}

		Set<String> workpackNames = new HashSet<String>(8);
		// Returns the empty set without running the second query when no customer ids were found.
		if (customerIds.isEmpty())
			return workpackNames;

		QFilter customerIdsFilter = new QFilter("wkpkgmaid", "in", customerIds);
		// The second query keeps only models whose workpkgtype equals "2". Null names are skipped,
		// and the Set removes repeated names.
		QFilter customerTypeFilter = new QFilter("workpkgtype", "=", "2");
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getCustomerWorkpackToName2",
				"pmpd_customer_wkpkg_model", "wkpkgmaid,workpkgtype,workpkgname",
				new QFilter[] { customerIdsFilter, customerTypeFilter }, null);) {
			for (Row row : ds) {
				if (row.getString("workpkgname") != null) {
					workpackNames.add(row.getString("workpkgname"));
				}
			}
		}

		return workpackNames;
	}
}
