/*
 * Scores candidate projects against a task's settings and writes the best-ranked ones into the
 * task's detail object. A single Algo dataset passes through getProjectRows, getMainElementScore,
 * getHoldScore and getDealRows in turn, and each returns a new dataset with columns added, joined
 * or reduced; genSimilarProRecs then turns the final rows into entries. Score column aliases are
 * shared state: each scoring method appends its aliases to the selector list, to the list summed
 * for the total and to a list per kind, and stores each alias on its element so genSimilarProRecs
 * can map columns back to element names. Main-element scoring must run before threshold scoring,
 * because the threshold joins select only the columns already in the selector list.
 */
package kd.pmc.pmps.business.task.step.impl;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.helper.HoldElement;
import kd.pmc.pmpd.common.helper.PropChecker;
import kd.pmc.pmpd.common.helper.SimilarMainElement;
import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmpd.common.helper.SpFiledHelper;
import kd.pmc.pmps.business.task.helper.SimilarTaskHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;
import kd.pmc.pmps.business.task.step.AbstractRunnerStep;

/**
 *  获取匹配项目信息
 *
 */
public class getSimilarPjExcute extends AbstractRunnerStep {
    public getSimilarPjExcute(TaskRunTimeInfo ctx, SimilarPrjCalcParams param) {
        super(ctx, param);
    }

    /**
     * Every stage runs inside one Algo context, so all datasets built here, including the one
     * iterated to write entries, are only usable until the try block closes. The method adds
     * entries to the detail object's collection but does not save it.
     */
    @Override
    public void execute() {
        //1 解析任务上下文内容 算法配置 过滤条件
        SimilarPrjCalcParams param = getParam();
        TaskRunTimeInfo ctx = getRunContext();
        SimilarTaskHelper.hasRunning(ctx,ResManager.loadKDString("开始计算匹配相似项目。", "getSimilarPjExcute_0", "mmc-pmpd-business", new Object[0]));
        DynamicObject detialObj = ctx.getDetailObject();
        SpFiledHelper mainElements = param.getMainElements();
        List<QFilter> qFilters = ctx.getqFilters();
        //2 获取工程项目过滤的项目集合，只获取项目字段属性id ,number,name,select字段集合
        SimilarTaskHelper.hasRunning(ctx,ResManager.loadKDString("开始获取匹配的项目集合。", "getSimilarPjExcute_1", "mmc-pmpd-business", new Object[0]));
        try (AlgoContext context = Algo.newContext()) {
            DataSet ds = getProjectRows(ctx, mainElements, qFilters);
            // A null dataset (missing context or filters) is treated like an empty one: the task
            // completes with no result, the record is deleted and the stop flag halts the run.
            if (ds == null || ds.isEmpty()) {
                SimilarTaskHelper.hasCompeleteNoResult(ctx, ResManager.loadKDString("该方案没有满足过滤条件的项目，请调整计算方案。", "getSimilarPjExcute_2", "mmc-pmpd-business", new Object[0]));
                ctx.setStop(true);
                return;
            }
            // The list returned here is extended by both scoring methods with their aliases, so
            // each later join and select carries the earlier score columns along.
            List<String> selectStr = mainElements.getProSelecList();
            // scoreField gathers every alias, main and threshold, for the total. mianScoreField
            // and holdScoreField keep each kind apart so entries can be tagged A or B.
            List<String> scoreField = new ArrayList<>(8);
            List<String> mianScoreField = new ArrayList<>(8);
            //3 主要素计分，计算每个项目的主要素总分。
            SimilarTaskHelper.hasRunning(ctx, ResManager.loadKDString("开始主要素计分。", "getSimilarPjExcute_3", "mmc-pmpd-business", new Object[0]));
            Map<Long, SimilarMainElement> elements = mainElements.getElements();
            ds = getMainElementScore(ctx, ds, selectStr, scoreField, mianScoreField, elements);
            //4 阈值要素计分
            SimilarTaskHelper.hasRunning(ctx, ResManager.loadKDString("开始阈值要素计分。", "getSimilarPjExcute_4", "mmc-pmpd-business", new Object[0]));
            List<String> holdScoreField = new ArrayList<>(8);
            List<HoldElement> holdElements = param.getHoldElements();
            ds = getHoldScore(ds, selectStr, scoreField, holdScoreField, holdElements);
            //5 汇总计算结果
            SimilarTaskHelper.hasRunning(ctx, ResManager.loadKDString("开始汇总计算结果。", "getSimilarPjExcute_5", "mmc-pmpd-business", new Object[0]));

            ds = getDealRows(param, ds, scoreField);
            //6 更新任务内容
            DynamicObjectCollection detialSimilars = detialObj.getDynamicObjectCollection("smlarproject");
            SimilarTaskHelper.hasRunning(ctx, ResManager.loadKDString("开始根据结果增加相似项目清单。", "getSimilarPjExcute_6", "mmc-pmpd-business", new Object[0]));
            //7 根据结果获取主要素计分、阈值要素计分、主要素和阈值要素的总分，记录到相似项目清单中。
            genSimilarProRecs(ds, mianScoreField, elements, holdScoreField, holdElements, detialSimilars);
        }
    }



    /**
     * Adds one project entry per final row, holding the project id and total score, plus one
     * sub-entry per nonzero score column. Example: a row with score0=10, score1=0 and holdscore0=5
     * gets total 15 and two sub-entries, an A row scored 10 and a B row scored 5.
     */
    private void genSimilarProRecs(DataSet ds, List<String> mianScoreField, Map<Long, SimilarMainElement> elements, List<String> holdScoreField, List<HoldElement> holdElements, DynamicObjectCollection detialSimilars) {
        for (Row row : ds) {
            DynamicObject detialSimilar = detialSimilars.addNew();
            detialSimilar.set("project", row.get("id"));
            detialSimilar.set("score", row.get("score"));
            DynamicObjectCollection subRowObjs = detialSimilar.getDynamicObjectCollection("subsmlarprj");
            //先主要素得分
            for (String s : mianScoreField) {
                // The cast requires the column to hold an Integer. Zero means the element did not
                // match, so no sub-entry is written for it.
                int detialScore = (int) row.get(s);
                if (detialScore == 0) {
                    continue;
                }
                DynamicObject subRowObj = subRowObjs.addNew();
                subRowObj.set("detialproject", row.get("id"));
                subRowObj.set("detialscore", detialScore);
                subRowObj.set("source", "A");
                // The element is found by the alias that getMainElementScore stored on it, so
                // entity and project field names come from the element that produced this column.
                SimilarMainElement mainElement = getMianByScore(s, elements);
                if (mainElement != null) {
                    subRowObj.set("elementname", mainElement.getName());
                    subRowObj.set("entityfield", mainElement.getEntityPropName());
                    subRowObj.set("projectfield", mainElement.getProjectPropName());
                }
            }
            //阈值要素
            for (String s : holdScoreField) {
                int detialScore = (int) row.get(s);
                if (detialScore == 0) {
                    continue;
                }
                DynamicObject subRowObj = subRowObjs.addNew();
                subRowObj.set("detialproject", row.get("id"));
                subRowObj.set("detialscore", detialScore);
                subRowObj.set("source", "B");
                // Threshold elements carry only a name here; no field names are copied for source
                // B.
                HoldElement holdElement = getHoldByScore(s, holdElements);
                if (holdElement != null) {
                    subRowObj.set("elementname", holdElement.getName());
                }
            }
        }

    }

    /**
     * Builds the total as the sum of all score columns, ranks by it and applies the score line and
     * project count from the parameters.
     */
    private DataSet getDealRows(SimilarPrjCalcParams param, DataSet ds, List<String> scoreField) {
        // Collapses rows sharing id, number and name into one, keeping the highest value of each
        // score column, so each project is counted once.
        GroupbyDataSet groupbyDataSet = ds.groupBy(new String[]{"id", "number", "name"});
        for (String s : scoreField) {
            groupbyDataSet = groupbyDataSet.max(s);
        }
        ds = groupbyDataSet.finish();
        StringBuilder totalFrex = new StringBuilder(50);
        int j = 0;
        // Joins aliases with plus signs. For example, score0, score1 and holdscore0 give the
        // expression score0+score1+holdscore0.
        for (String s : scoreField) {
            if (j == 0) {
                totalFrex.append(s);
            } else {
                totalFrex.append("+").append(s);
            }
            j++;
        }
        ds = ds.addField(totalFrex.toString(), "score");
        // Sorting before any top call means top keeps the highest totals.
        ds = ds.orderBy(new String[]{"score desc"});
        // Projects with no matching element at all are dropped before any limit is applied.
        ds = ds.filter("score> 0");
        int scoreLine = param.getScoreLine();
        int projects = param.getProjects();
        // When both values are positive, the score line is applied first and then the count limit.
        // A score line of 0 applies only the count limit, and a project count of 0 applies only
        // the score line; with both 0 every scored project is kept.
        if (scoreLine > 0 && projects > 0) {
            // Example: totals 90, 70 and 40 with a score line of 50 and a limit of 1 leave 90 and
            // 70 after the filter, and top keeps only 90.
            ds = ds.filter("score >= " + scoreLine).top(projects);
        } else if (scoreLine == 0 && projects > 0) {
            ds = ds.top(projects);
        } else if (projects == 0) {
            ds = ds.filter("score >= " + scoreLine);
        }
        return ds;
    }

    /**
     * For each threshold element, left-joins the rows of its entity that pass its filter onto the
     * projects, then scores a project when at least one joined row exists. Aliases are numbered
     * holdscore0, holdscore1 and so on, in list order.
     */
    private DataSet getHoldScore(DataSet ds, List<String> selectStr, List<String> scoreField, List<String> holdScoreField, List<HoldElement> holdElements) {
        int h = 0;
        String projectFix = "projectid";
        for (HoldElement holdElement : holdElements) {
            String projectFiled = "id";
            String holdEntityNumber = holdElement.getHoldEntityNumber();
            DataSet holdDataSet;
            // Projects themselves are matched on their own id. Other entities get their project
            // reference field from PropChecker.
            if (StringUtils.equals(holdEntityNumber, "pmpd_project")) {
                holdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), holdEntityNumber, "id", new QFilter[]{holdElement.getHoldFilter()}, null);
            } else {
                PropChecker checker = new PropChecker(holdElement.getHoldEntityNumber());
                projectFiled = checker.getProjectFiled();
                holdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), holdEntityNumber, projectFiled, new QFilter[]{holdElement.getHoldFilter()}, null);
            }
            // The joined key is renamed projectid so the test below reads the same column for
            // every entity. Only the selector list is kept from the project side.
            ds = ds.leftJoin(holdDataSet).on("id", projectFiled).select(selectStr.toArray(new String[0]), new String[]{projectFiled + " " + projectFix}).finish();
            StringBuilder scoreFrex = new StringBuilder(50);
            StringBuilder preAlias = new StringBuilder("holdscore").append(h);
            selectStr.add(preAlias.toString());
            scoreField.add(preAlias.toString());
            holdScoreField.add(preAlias.toString());
            holdElement.setHoldScoreName(preAlias.toString());
            // A null projectid means no row of the entity matched the project, which scores 0.
            scoreFrex.append("(case when ").append(projectFix).append(" is not null ");
            scoreFrex.append(" then ").append(holdElement.getHoldeScore()).append(" else 0 end ) as ").append(preAlias);
            ds = ds.addField(scoreFrex.toString(), preAlias.toString());
            // A project matched by several entity rows appears once per match after the join.
            // Dropping projectid makes those rows identical, and distinct folds them back into
            // one, so the score is not counted twice.
            ds = ds.removeFields(new String[]{projectFix}).distinct();
            h++;
        }
        return ds;
    }

    /**
     * Adds one case column per usable main element. The column awards the element's score when the
     * project property equals any value that element's property takes across the task's entity
     * objects. Unusable elements are skipped without using up a number, so aliases run score0,
     * score1 and so on without gaps.
     */
    private DataSet getMainElementScore(TaskRunTimeInfo ctx, DataSet ds, List<String> selectStr, List<String> scoreField, List<String> mianScoreField, Map<Long, SimilarMainElement> elements) {
        int i = 0;
        DynamicObjectCollection entityObjects = ctx.getEntityObjects();
        for (Map.Entry<Long, SimilarMainElement> longSimilarMainElementEntry : elements.entrySet()) {
            SimilarMainElement mainElement = longSimilarMainElementEntry.getValue();
            if (mainElement.isUseable()) {
                // A set removes repeated values before they go into the IN list.
                Set<Object> values = new HashSet<>(8);
                for (DynamicObject entityObject : entityObjects) {
                    values.add(entityObject.get(mainElement.getEntityProp()));
                }
                StringBuilder scoreFrex = new StringBuilder(50);
                StringBuilder alias = new StringBuilder(10);
                alias.append("score").append(i);
                selectStr.add(alias.toString());
                scoreField.add(alias.toString());
                mianScoreField.add(alias.toString());
                mainElement.setScoreName(alias.toString());
                // Example: values {1, 2} and a score of 10 give (case when <project property> in
                // (1,2) then 10 else 0 end ) as score0.
                scoreFrex.append("(case when ").append(mainElement.getProjectProp()).append(" in ").append(parseValue(values));
                scoreFrex.append(" then ").append(mainElement.getScore()).append(" else 0 end ) as ").append(alias);
                ds = ds.addField(scoreFrex.toString(), alias.toString());
                i++;
            }
        }
        return ds;
    }

    /**
     * Returns null when the context or filter list is missing, which execute handles as no result.
     * Rows are sorted by project number.
     */
    private DataSet getProjectRows(TaskRunTimeInfo ctx, SpFiledHelper mainElements, List<QFilter> qFilters) {
        if (ctx == null || qFilters == null) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmpd_project", mainElements.getProSelectors(), qFilters.toArray(new QFilter[qFilters.size()]), "number");
    }

    /**
     * Returns the threshold element whose stored alias equals the column name, or null if none
     * does.
     */
    private HoldElement getHoldByScore(String scoreFiled, List<HoldElement> holdElements) {
        HoldElement holdElement;
        for (int i = 0; i < holdElements.size(); i++) {
            holdElement = holdElements.get(i);
            if (StringUtils.equals(scoreFiled, holdElement.getHoldScoreName())) {
                return holdElement;
            }
        }
        return null;
    }

    /**
     * Scans the elements for the one whose stored alias equals the column name.
     */
    private SimilarMainElement getMianByScore(String scoreField, Map<Long, SimilarMainElement> elements) {
        SimilarMainElement mianElement = null;
        for (Map.Entry<Long, SimilarMainElement> longSimilarMainElementEntry : elements.entrySet()) {
            mianElement = longSimilarMainElementEntry.getValue();
            if (StringUtils.equals(scoreField, mianElement.getScoreName())) {
                return mianElement;
            }
        }
        return mianElement;
    }

    /**
     * Renders the values as a parenthesised IN list. Strings are quoted, dates become to_date
     * calls, and anything else is written through its string form. Example: {"A'B", 3} yields
     * ('A''B',3), in set iteration order. A null value falls into the plain branch and is written
     * as the bare word null.
     */
    public String parseValue(Set<Object> values) {
        StringBuilder str = new StringBuilder(200);
        int i = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Object value : values) {
            if (value instanceof String) {
                String text = quoteLiteral((String) value);
                if (i == 0) {
                    str.append("('").append(text).append("'");
                } else {
                    str.append(",'").append(text).append("'");
                }
            } else if (!(value instanceof Timestamp) && !(value instanceof Date)) {
                if (i == 0) {
                    str.append("(").append(value);
                } else {
                    str.append(",").append(value);
                }
            } else {
                // The session time zone ID is passed to to_date. Asia/Shanghai is used when
                // KDDateUtils reports none.
                String area = KDDateUtils.getTimeZone() == null ? "Asia/Shanghai" : KDDateUtils.getTimeZone().getID();
                if (i == 0) {
                    str.append("(");
                } else {
                    str.append(",");
                }
                str.append("to_date('");
                str.append(format.format(value));
                str.append("','yyyy-MM-dd HH:mm:ss','");
                str.append(area);
                str.append("')");
            }
            ++i;
        }
        str.append(")");
        return str.toString();
    }

    /**
     * Doubles each single quote so the value stays one string literal inside the generated
     * expression.
     */
    private static String quoteLiteral(String text) {
        return text.replace("'", "''");
    }




    /**
     * No step description is supplied; callers get null for every locale.
     */
    @Override
    public String getStepDesc(Locale locale) {
        return null;
    }
}
