/*
 * Records how one estimated bill was regenerated: the original bill number, the resource plan it
 * belongs to by number and by id, and the id and number of the bill that replaced it. It is a
 * plain bean whose setters do no checks.
 */
package kd.pmc.pmpd.common.model;

/**
 * 工时预估单变更信息：原单及其重新生成的新单
 */
public class EstimatedBillChangeInfo {
    private String billno;
    private String resourcePlanNo;
    private Long resourcePlanId;
    /**
     * This is primitive, so it reads 0 until setNewId is called, while resourcePlanId is a Long
     * and can stay null.
     */
    private long newId;
    private String newBillno;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getResourcePlanNo() {
        return resourcePlanNo;
    }

    public void setResourcePlanNo(String resourcePlanNo) {
        this.resourcePlanNo = resourcePlanNo;
    }

    public Long getResourcePlanId() {
        return resourcePlanId;
    }

    public void setResourcePlanId(Long resourcePlanId) {
        this.resourcePlanId = resourcePlanId;
    }

    public long getNewId() {
        return newId;
    }

    public void setNewId(long newId) {
        this.newId = newId;
    }

    public String getNewBillno() {
        return newBillno;
    }

    public void setNewBillno(String newBillno) {
        this.newBillno = newBillno;
    }
}
