/* Stand-in for the Cosmic platform class kd.bos.mvc.list.ListDataProvider (not the real platform): fetches a list's
 * rows (whole records) from the in-memory store with the list's filters and order; start is 0-based. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(entityName), null);
        List<DynamicObject> found = QueryServiceHelper.sorted(Arrays.asList(BusinessDataServiceHelper.load(entityName, "id",
                filters.toArray(new QFilter[0]))), orderBy);
        rows.addAll(found.subList(Math.min(start, found.size()), (int) Math.min((long) start + limit, found.size())));
        return rows;
    }
}
