/*
 * Plain holder that pairs a query Row with a sequence-number string so the two travel together;
 * setters and getters only, with no checks or defaults.
 */
package kd.pmc.pmpd.project.spec;

import kd.bos.algo.Row;

class PlanAreaSortModel {
    /**
     * 排序号
     */
    private String seqnumber;
    /**
     * 数据行信息
     */
    private Row rowData;

    public void setSeqnumber(String seqnumber) {
        this.seqnumber = seqnumber;
    }

    public void setRowData(Row rowData) {
        this.rowData = rowData;
    }

    public String getSeqnumber() {
        return this.seqnumber;
    }

    public Row getRowData() {
        return this.rowData;
    }
}
