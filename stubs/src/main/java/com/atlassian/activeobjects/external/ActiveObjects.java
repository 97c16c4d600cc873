// Stand-in for Active Objects' ActiveObjects service: only the calls this plug-in makes.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    void migrate(Class<?>... entities);

    <T extends RawEntity<?>> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<?>> T[] find(Class<T> type);

    <T extends RawEntity<?>> T[] find(Class<T> type, String criteria, Object... parameters);

    <T extends RawEntity<?>> T[] find(Class<T> type, Query query);

    int count(Class<? extends RawEntity<?>> type);

    int count(Class<? extends RawEntity<?>> type, Query query);

    void delete(RawEntity<?>... entities);

    int deleteWithSQL(Class<? extends RawEntity<?>> type, String criteria, Object... parameters);
}
