/*
 * Wraps the protected SQLiteDatabase field with helpers that read, update, delete and upsert rows
 * using string values only; a subclass must assign that field in its open() before the other
 * methods are used. The read helpers copy each requested column as a string into Hashtable rows,
 * and they close their cursors in finally blocks. getValue and setValue treat a table as a
 * key/value store, with a "Field" key column and a "Value" column. setValue goes through upsert,
 * which updates first and inserts only when no row matched.
 */
package app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public abstract class AbstractDatabase implements DatabaseApi {
    protected SQLiteDatabase database;

    /**
     * Queries every row with no selection. A requested column missing from the cursor has index -1
     * and is skipped, so a row can hold fewer keys than the columns asked for.
     */
    protected List readRows(SQLiteDatabase db, String table, String[] columns){
        Cursor cursor = null;
        List rows = new ArrayList();
        try{

            cursor = db.query(table, columns, null, null, null, null, null, null);
            while(cursor.moveToNext()){
                Dictionary row = new Hashtable();
                int indexer;
                for (String columnName: columns) {
                    indexer = cursor.getColumnIndex(columnName);
                    if(indexer >= 0){
                        row.put(columnName, cursor.getString(indexer));
                    }
                }
                rows.add(row);
            }
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return rows;
    }

    public void close(){
        database.close();
    }

    /**
     * columns and values are paired by index, so values needs at least as many entries as columns.
     * The result is the number of rows the update changed.
     */
    public int update(String table, String[] columns, String[] values, String where, String[] args){
        ContentValues data = new ContentValues();
        for (int i = 0; i <columns.length; i++){
            data.put(columns[i], values[i]);
        }

        return this.database.update(table, data, where, args);
    }

    @Override
    public boolean isOpen() {
        // Any exception, such as a NullPointerException while the field has not been assigned yet,
        // is reported as false. DataController.acquire relies on this when it calls isOpen before
        // the first open.
        try{
            return database.isOpen();
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Reads only the first matching row. The result is null when no row matches or the column is
     * not in the cursor.
     */
    public String queryValue(String table, String column, String clause, String[] args){
        Cursor cursor= null;
        String value = null;
        int indexer;
        try {
            cursor = this.database.query(table,
                    new String[] { column },
                    clause, args,
                    null, null, null);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                indexer = cursor.getColumnIndex(column);
                if(indexer >= 0)
                    value = cursor.getString(indexer);
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return value;
    }

    @Override
    public String getValue(String table, String key) {
        // The key is bound as the argument of "Field = ?" rather than written into the clause.
        return queryValue(
                table,
                "Value",
                String.format("%s = ?", "Field"),
                new String[] { key }
        );
    }

    @Override
    public List selectRows(String table, String[] columns){
        return readRows(database, table, columns);
    }

    /**
     * Builds an AND-joined equality clause, one per field. For fields {"A","B"}, the loop gives "A
     * = ? AND B = ? AND ", trimming leaves "A = ? AND B = ? AND", and cutting the last 4
     * characters gives "A = ? AND B = ?". With no fields the clause stays empty. The result is an
     * empty Hashtable when nothing matches.
     */
    public Dictionary selectRow(String table, String[] columns, String[] fields, String[] args){
        Dictionary row = new Hashtable();
        Cursor cursor= null;
        int indexer;
        String where = "";
        for(String f: fields){
            where += f + " = ? AND ";
        }
        where = where.trim();
        if(where.endsWith("AND"))
            where = where.substring(0, where.length() - 4);


        try {
            cursor = this.database.query(table,
                    columns, where, args,
                    null, null, null);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                for(String column: columns){
                    indexer = cursor.getColumnIndex(column);
                    if(indexer >= 0)
                        row.put(column, cursor.getString(indexer));
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return row;
    }

    @Override
    public void setValue(String table, String value, String key) {
        // The parameter order is (table, value, key). The key is written to the Field column on
        // insert and is also bound in the where clause, so a later call finds and updates the same
        // row.
        upsert(
                table,
                new String[] { "Field" },
                new String[] { key },
                new String[] { "Value" },
                new String[]{value},
                String.format("%s = ?", "Field"),
                new String[] { key }
        );
    }

    @Override
    public void delete(String table, String clause, String[] args){
        this.database.delete(table, clause, args);
    }

    /**
     * Tries an update with where/args first and inserts only when zero rows changed. where must
     * select the row that the key columns identify, otherwise repeated calls insert duplicates or
     * fail on the primary key. keyString/keyValue and fields/values are each paired by index.
     */
    public void upsert(String table, String[] keyString, String[] keyValue, String[] fields, String[] values, String where, String[] args){
        int updatedCount;
        ContentValues data = new ContentValues();
        for (int i = 0; i <fields.length; i++){
            data.put(fields[i], values[i]);
        }

        updatedCount = this.database.update(table, data, where, args);
        if(updatedCount == 0){
            // Rebuilt so that the insert carries the key columns as well, which the update left
            // out.
            data = new ContentValues();
            for (int i = 0; i <keyString.length; i++){
                data.put(keyString[i], keyValue[i]);
            }
            for (int i = 0; i <fields.length; i++){
                data.put(fields[i], values[i]);
            }

            this.database.insert(table, null, data);
        }
    }
}
