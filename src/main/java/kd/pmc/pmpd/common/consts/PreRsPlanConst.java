package kd.pmc.pmpd.common.consts;

/**
 * 预排计划下发常量（pmpd_resourceplan）
 */
public class PreRsPlanConst {
    /**
     * 下发字段映射中排除的字段：单据系统字段、版本、发布状态及关联的单据
     */
    public static String[] excludeArrs = {"billno", "billstatus", "creator", "createtime", "modifier", "modifytime",
            "auditor", "auditdate", "version", "pulishstatus", "estimatebill", "nosetotail"};
    /**
     * 显示编码（而非名称）的表头基础资料字段别名：检修型号、检修工作中心
     */
    public static String[] showNumberArrs = {"ffixmodel", "fworkcenter"};
}
