// Stand-in for the gantt module's operation log entry.
package kd.bd.mpdm.common.gantt.ganttmodel;

/**
 * In this stub the log entry is a plain bean for GanttLogUtils.saveLog to copy: result starts as
 * "1", and every other field stays null until it is set.
 */
public class GanttLogModel {
    private String businessObj;
    private String billNo;
    private String beforeContent;
    private String afterContent;
    private String billFormId;
    private String number;
    private String name;
    // "1" success, "0" failure.
    private String result = "1";
    private String failCause;

    public GanttLogModel(String businessObj, String billNo, String beforeContent, String afterContent) {
        this.businessObj = businessObj;
        this.billNo = billNo;
        this.beforeContent = beforeContent;
        this.afterContent = afterContent;
    }

    public String getBusinessObj() {
        return businessObj;
    }

    public void setBusinessObj(String businessObj) {
        this.businessObj = businessObj;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBeforeContent() {
        return beforeContent;
    }

    public void setBeforeContent(String beforeContent) {
        this.beforeContent = beforeContent;
    }

    public String getAfterContent() {
        return afterContent;
    }

    public void setAfterContent(String afterContent) {
        this.afterContent = afterContent;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailCause() {
        return failCause;
    }

    public void setFailCause(String failCause) {
        this.failCause = failCause;
    }
}
