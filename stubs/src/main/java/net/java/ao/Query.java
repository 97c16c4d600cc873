// Stand-in for Active Objects' Query: the select, where, order, limit and offset that a find runs.
package net.java.ao;

import lombok.Getter;

@Getter
public class Query {
    private final String fields;
    private String whereClause;
    private Object[] whereParams;
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    private Query(String fields) {
        this.fields = fields;
    }

    public static Query select() {
        return select("*");
    }

    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public Query order(String order) {
        this.orderClause = order;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }
}
