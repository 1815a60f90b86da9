/*
 * Builds the project query for the similar-project search and loads the source record's data into
 * the run context. Filters are added in this order: the organisation's base-data filter, then
 * exclusion of the current record when it is itself a project, then an optional saved condition.
 * Last comes one "in" filter for each usable filter element, with values taken from the source
 * record. A readable description of the same conditions is built alongside, capped in length and
 * written to the detail object. The filter list and source rows are then stored in the context for
 * the next step.
 */
package kd.pmc.pmps.business.task.step.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmc.pmpd.common.helper.FilterConditionPaser;
import kd.pmc.pmpd.common.helper.SimilarMainElement;
import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmpd.common.helper.SpFiledHelper;
import kd.pmc.pmps.business.task.helper.SimilarTaskHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;
import kd.pmc.pmps.business.task.step.AbstractRunnerStep;

/**
 * 构建相似项目的查询条件并获取计算对象数据
 */
public class PrepareExcuteDataStep extends AbstractRunnerStep {
    public PrepareExcuteDataStep(TaskRunTimeInfo ctx, SimilarPrjCalcParams param) {
        super(ctx,param);
    }
    @Override
    public void execute() {
        TaskRunTimeInfo ctx = getRunContext();
        SimilarPrjCalcParams param = getParam();
        SimilarTaskHelper.hasRunning(ctx,ResManager.loadKDString("开始解析构建项目查询条件。","PrepareExcuteDataStep_0","mmc-pmpd-business"));
        StringBuilder filterAlias=new StringBuilder(500);
        filterAlias.append(ResManager.loadKDString("创建组织等于 %s","PrepareExcuteDataStep_1","mmc-pmpd-business",param.getProjectOrgName()));
        List<QFilter>  qFilters = new ArrayList<QFilter>(8);
        // Restricts results to projects visible as base data for the context's organisation.
        QFilter orgQfilter= BaseDataServiceHelper.getBaseDataFilter("pmpd_project",ctx.getOrgid());
        qFilters.add(orgQfilter);

        //检查如果是项目则把当前项目排除掉
        if(StringUtils.equals(ctx.getEntityObjectid(),"pmpd_project")) {
            qFilters.add(new QFilter("id","!=",ctx.getEntityid()));
        }


        String formulaStr = param.getFilterCondition();
        // A blank condition adds no filter. Otherwise the JSON is read as a condition. Its
        // localised expression extends the description, and its filter condition is converted into
        // a QFilter on pmpd_project.
        if(StringUtils.isNotBlank(formulaStr))
        {
            CRCondition formulaObj = SerializationUtils.fromJsonString(formulaStr, CRCondition.class);
            filterAlias.append(" and ").append(formulaObj.getLocaleExprTran());

            FilterCondition filterCondition = formulaObj.getFilterCondition();
            QFilter formulaFilter = FilterConditionPaser.parseFilterConditionToQFilter("pmpd_project",filterCondition);

            qFilters.add(formulaFilter);
        }
        //设置属性字段
        SpFiledHelper mainElements = param.getMainElements();



        SimilarTaskHelper.hasRunning(ctx, ResManager.loadKDString("开始获取需要需要计算相似项目的对象数据。","PrepareExcuteDataStep_2","mmc-pmpd-business"));
        // Selects the element fields from the current record only, matched by the id held in the
        // run context.
        DynamicObjectCollection entityObjects = QueryServiceHelper.query(ctx.getEntityObjectid(),mainElements.getEntitySelectors(), new QFilter[]{ new QFilter("id","=",ctx.getEntityid())});

        Map<Long, SimilarMainElement> elements = mainElements.getElements();
        elements.forEach((entryid,mainElement)->{

            // Elements that are not usable, or not marked as filters, add nothing. Values go into
            // a set, so repeats across rows collapse: rows giving 5, 5 and 7 produce one filter on
            // 5 and 7. When no rows come back, no filter is added.
            if (mainElement.isUseable() && mainElement.isFilter())
            {
                Set<Object> values = new HashSet(8);
                for (DynamicObject entityObject : entityObjects) {
                    values.add(entityObject.get(mainElement.getEntityProp()));
                }

                if (!values.isEmpty()) {
                    qFilters.add(new QFilter(mainElement.getProjectProp(), "in", values));
                    filterAlias.append(" and ").append(mainElement.getProjectPropName())
                            .append(" in ").append(values);
                }
            }

        });
        // The stored description is capped at 480 characters. A 520-character description keeps
        // its first 480, while one of exactly 480 is stored whole. The detail object must already
        // be set on the context, or this line fails.
        if(filterAlias.length()>480)
            ctx.getDetailObject().set("filteralias",filterAlias.substring(0,480));
        else ctx.getDetailObject().set("filteralias",filterAlias.toString());

        // Stored in the context, which the next step in the job's chain receives.
        ctx.setqFilters(qFilters);
        ctx.setEntityObjects(entityObjects);

    }

    @Override
    public String getStepDesc(Locale locale) {
        return null;
    }
}
