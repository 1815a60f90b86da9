// Stand-in for the gantt module's registry of version-creating services by gantt type.
package kd.bd.mpdm.common.gantt.enums;

public enum GanttVersionServiceEnum {
    RESOURCEPLAN("resourceplan", "kd.pmc.pmps.business.gantt.ResourcePlanCreateVersionServiceImpl");

    private final String type;
    private final String service;

    GanttVersionServiceEnum(String type, String service) {
        this.type = type;
        this.service = service;
    }

    public String getType() {
        return type;
    }

    // The class name of the service that creates versions of that type; null for an unknown type.
    public static String getService(String type) {
        for (GanttVersionServiceEnum e : values()) {
            if (e.type.equals(type)) {
                return e.service;
            }
        }
        return null;
    }
}
