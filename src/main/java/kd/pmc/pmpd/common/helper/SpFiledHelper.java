package kd.pmc.pmpd.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 主要素配置: the main elements by entry id, and the select lists derived from them.
 */
public class SpFiledHelper {
    private Map<Long, SimilarMainElement> elements = new LinkedHashMap<>();

    public Map<Long, SimilarMainElement> getElements() {
        return elements;
    }

    public void setElements(Map<Long, SimilarMainElement> elements) {
        this.elements = elements;
    }

    /**
     * 计算对象的查询字段：id 加每个要素的对象属性
     */
    @JSONField(serialize = false)
    public String getEntitySelectors() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        elements.values().forEach(e -> fields.add(e.getEntityProp()));
        return String.join(",", fields);
    }

    /**
     * 项目的查询字段：id、number、name 加每个可用要素的项目属性；每次返回新列表，调用方会追加分数列
     */
    @JSONField(serialize = false)
    public List<String> getProSelecList() {
        // A set, so a property used by two elements is selected once.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "number", "name"));
        elements.values().stream().filter(SimilarMainElement::isUseable).forEach(e -> fields.add(e.getProjectProp()));
        return new ArrayList<>(fields);
    }

    @JSONField(serialize = false)
    public String getProSelectors() {
        return String.join(",", getProSelecList());
    }
}
