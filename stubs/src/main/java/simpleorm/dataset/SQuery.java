// Stand-in for the gateway host: a query for the records of one RecordMeta, an AND of equality filters.
package simpleorm.dataset;

import com.garvozo.ignition.gateway.localdb.persistence.FieldMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQuery<T extends PersistentRecord> {
    public record Condition(FieldMeta<?> field, Object value) {}

    private final RecordMeta<T> meta;
    private final List<Condition> conditions = new ArrayList<>();

    public SQuery(RecordMeta<T> meta) {
        this.meta = meta;
    }

    public SQuery<T> eq(FieldMeta<?> field, Object value) {
        conditions.add(new Condition(field, value));
        return this;
    }

    public RecordMeta<T> getMeta() {
        return meta;
    }

    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }
}
