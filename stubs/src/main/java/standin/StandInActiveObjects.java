// Stand-in for Jira's Active Objects plug-in: entities stored in an in-memory H2 database.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Tables are named by {@code @Table}, columns by the getters ({@code getDateDel} is {@code DATE_DEL},
 * {@code getID} the auto-increment key). Entities are proxies over their row: getters read it,
 * setters change it, {@code save()} writes the changed columns. A find reads whole rows, whatever
 * the query's select list, so every getter has its value.
 */
public class StandInActiveObjects implements ActiveObjects {
    private final Connection connection;

    public StandInActiveObjects() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";NON_KEYWORDS=KEY,USER;DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot open the database", e);
        }
    }

    static String table(Class<?> type) {
        // Uses the @Table name as it stands, whereas Active Objects in Jira adds a per-plug-in
        // prefix beginning AO_ to each table name.
        return type.getAnnotation(Table.class).value();
    }

    static String column(Method method) {
        String name = method.getName().replaceFirst("^(get|set|is)", "");
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private static String sqlType(Method method) {
        Class<?> type = method.getReturnType();
        if (type == long.class || type == Long.class) {
            return "BIGINT";
        } else if (type == int.class || type == Integer.class) {
            return "INT";
        } else if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        }
        // Of the schema annotations only @StringLength is read here, while Active Objects also
        // applies others such as @NotNull, @Default and @Indexed.
        for (Method setter : method.getDeclaringClass().getMethods()) {
            StringLength length = setter.getAnnotation(StringLength.class);
            if (column(setter).equals(column(method)) && length != null && length.value() == StringLength.UNLIMITED) {
                return "VARCHAR";
            }
        }
        return "VARCHAR(255)";
    }

    @Override
    public synchronized void migrate(Class<?>... entities) {
        for (Class<?> type : entities) {
            update("CREATE TABLE IF NOT EXISTS " + table(type) + " (ID INT AUTO_INCREMENT PRIMARY KEY)");
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() == 0 && method.getName().matches("(get|is)[A-Z].*") && !column(method).equals("ID")) {
                    update("ALTER TABLE " + table(type) + " ADD COLUMN IF NOT EXISTS " + column(method) + " " + sqlType(method));
                }
            }
        }
    }

    @Override
    public synchronized <T extends RawEntity<?>> T create(Class<T> type, DBParam... params) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DBParam param : params) {
            columns.add(param.getField());
            values.add(param.getValue());
        }
        String sql = columns.isEmpty() ? "INSERT INTO " + table(type) + " DEFAULT VALUES"
                : "INSERT INTO " + table(type) + " (" + String.join(",", columns) + ") VALUES (" + "?,".repeat(columns.size() - 1) + "?)";
        try (PreparedStatement statement = prepare(sql, values.toArray(), Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            return find(type, "ID = ?", keys.getInt(1))[0];
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot create " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<?>> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<?>> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity<?>> T[] find(Class<T> type, Query query) {
        // Only the query's where clause, order, limit and offset reach the SQL, whereas Active
        // Objects also applies its joins, DISTINCT and GROUP BY.
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(type)).append(where(query));
        if (query.getOrderClause() != null) {
            sql.append(" ORDER BY ").append(query.getOrderClause());
        }
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        if (query.getOffset() >= 0) {
            sql.append(" OFFSET ").append(query.getOffset());
        }
        List<T> entities = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql.toString(), query.getWhereParams(), Statement.NO_GENERATED_KEYS)) {
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    row.put(rows.getMetaData().getColumnLabel(i), rows.getObject(i));
                }
                entities.add((T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(type, row)));
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot find " + type.getSimpleName(), e);
        }
        return entities.toArray((T[]) Array.newInstance(type, 0));
    }

    @Override
    public int count(Class<? extends RawEntity<?>> type) {
        return count(type, Query.select());
    }

    @Override
    public synchronized int count(Class<? extends RawEntity<?>> type, Query query) {
        // Joins, DISTINCT and GROUP BY of the query are ignored here too.
        try (PreparedStatement statement = prepare("SELECT COUNT(*) FROM " + table(type) + where(query), query.getWhereParams(), Statement.NO_GENERATED_KEYS)) {
            ResultSet rows = statement.executeQuery();
            rows.next();
            return rows.getInt(1);
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot count " + type.getSimpleName(), e);
        }
    }

    @Override
    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            update("DELETE FROM " + table(row.type) + " WHERE ID = ?", row.values.get("ID"));
        }
    }

    @Override
    public synchronized int deleteWithSQL(Class<? extends RawEntity<?>> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + table(type) + " WHERE " + criteria, parameters);
    }

    private static String where(Query query) {
        return query.getWhereClause() == null ? "" : " WHERE " + query.getWhereClause();
    }

    private PreparedStatement prepare(String sql, Object[] parameters, int keys) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, keys);
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            Object value = parameters[i];
            statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        return statement;
    }

    private synchronized int update(String sql, Object... parameters) {
        try (PreparedStatement statement = prepare(sql, parameters, Statement.NO_GENERATED_KEYS)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot run " + sql, e);
        }
    }

    /**
     * One entity's row: what was read, and the columns set since.
     */
    private class Row implements java.lang.reflect.InvocationHandler {
        private final Class<?> type;
        private final Map<String, Object> values;
        private final Set<String> changed = new LinkedHashSet<>();

        Row(Class<?> type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("save")) {
                if (!changed.isEmpty()) {
                    List<Object> parameters = new ArrayList<>();
                    changed.forEach(column -> parameters.add(values.get(column)));
                    parameters.add(values.get("ID"));
                    update("UPDATE " + table(type) + " SET " + String.join(" = ?, ", changed) + " = ? WHERE ID = ?", parameters.toArray());
                    changed.clear();
                }
                return null;
            } else if (name.equals("equals")) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Row other
                        && other.type == type && other.values.get("ID").equals(values.get("ID"));
            } else if (name.equals("hashCode")) {
                return values.get("ID").hashCode();
            } else if (name.equals("toString")) {
                return type.getSimpleName() + values;
            } else if (name.startsWith("set")) {
                values.put(column(method), args[0]);
                changed.add(column(method));
                return null;
            }
            // Any other method reads a column, so RawEntity's getEntityType and getEntityManager
            // give null here, where Active Objects returns the entity's class and its manager.
            return convert(values.get(column(method)), method.getReturnType());
        }

        private Object convert(Object value, Class<?> type) {
            if (value == null) {
                return type == long.class ? 0L : type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : null;
            } else if (type == String.class) {
                return value.toString();
            } else if (type == long.class || type == Long.class) {
                return ((Number) value).longValue();
            } else if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            } else if (type == Date.class) {
                return new Date(((Date) value).getTime());
            }
            return value;
        }
    }
}
