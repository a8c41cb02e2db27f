/* Stand-in for the Cosmic platform class kd.bos.entity.ExtendedDataEntitySet (not the real platform): the target
 * bills of a conversion, by entity key. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
