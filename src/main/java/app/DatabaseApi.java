/*
 * Operations that AbstractDatabase implements, except open, which its subclasses supply. Tables
 * are named and values pass as strings with where clauses and bound arguments.
 */
package app;

import java.util.Dictionary;
import java.util.List;

public interface DatabaseApi {
    void open();
    void close();
    int update(String table, String[] fields, String[] values, String clause, String[] args);
    boolean isOpen();
    String queryValue(String table, String column, String clause, String[] args);
    String getValue(String table, String key);
    List selectRows(String table, String[] columns);
    Dictionary selectRow(String table, String[] columns, String[] fields, String[] args);
    void setValue(String table, String value, String key);
    void delete(String table, String clause, String[] args);
    void upsert(String table, String[] keyString, String[] keyValue, String[] fields, String[] values, String where, String[] args);
}
