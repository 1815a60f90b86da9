// Stand-in for the platform's model of a list view.
package kd.bos.mvc.list;

public class ListModel {
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
