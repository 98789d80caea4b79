/*
 * Describes one database table's columns for the JDBC store and changes its layout. create makes
 * the table if it is absent, with key column id, rowsize and rowlastaccess plus an index on
 * rowlastaccess. It then reads each column's name, JDBC type and position into both a name map and
 * an ordered list. addColumn maps a field's value type to an SQL column type and appends that
 * column with ALTER TABLE.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Field;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;

class Table
{
    String name;
    
    /**
     * Columns keyed by lowercased name.
     */
    Map<String, TableField> fields = new HashMap<String, TableField>();
    
    /**
     * The same columns in the order the database reports them, position 1 first.
     */
    ArrayList<TableField> fieldList = new ArrayList<TableField>();
    
    private Table()
    {
    }
    
    static Table create(Connection con, String tableName) throws SQLException
    {
        List<String> s = getTables(con);
        // getTables lowercases every name, so the given name is also lowercased with Locale.US,
        // keeping the check independent of case and of the default locale.
        if (!s.contains(tableName.toLowerCase(Locale.US)))
        {
            String sql = "CREATE TABLE " + tableName + " (id VARCHAR(512), rowsize BIGINT, rowlastaccess BIGINT,  PRIMARY KEY (id))";
            con.createStatement().execute(sql);
            LoggerFactory.getLogger(Table.class).info(sql);
            
            // index on the last access time
            sql = "CREATE INDEX idx_" + tableName + "_rowlastaccess ON " + tableName + "(rowlastaccess)";
            LoggerFactory.getLogger(Table.class).info(sql);
            con.createStatement().execute(sql);
        }
                
        Table result = new Table();
        result.name = tableName;
        
        // LIMIT 0 returns no rows but still exposes the column metadata.
        String sql = "SELECT * FROM " + tableName + " LIMIT 0";
        ResultSet query = con.createStatement().executeQuery(sql);
        try
        {
            ResultSetMetaData metaData = query.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++)
            {
                String colName = metaData.getColumnName(i).toLowerCase(Locale.US);
                int type = metaData.getColumnType(i);
                TableField tf = new TableField();
                tf.name = colName;
                tf.type = type;
                // JDBC column positions are 1-based.
                tf.index = i;
                result.fields.put(colName, tf);
                result.fieldList.add(tf);
            }
        } finally
        {
            query.close();
        }
        return result;
    }
    
    static List<String> getTables(Connection con) throws SQLException
    {
        // Reads every row of INFORMATION_SCHEMA.TABLES without filtering by schema.
        String sql = "SELECT * FROM  INFORMATION_SCHEMA.TABLES";
        List<String> result = new ArrayList<String>();
        ResultSet query = con.createStatement().executeQuery(sql);
        try
        {
            while (query.next())
            {
                String tableName = query.getString("table_name").toLowerCase(Locale.US);
                result.add(tableName);
            }
            
            return result;
        } finally
        {
            query.close();
        }
        
    }
    
    static void addColumn(Connection con, String tableName, Field field) throws SQLException
    {
        String colType;
        switch (field.getType())
        {
            case BOOL:
                colType = "BOOLEAN";
                break;
            // BYTEBUFFER, OBJECT and STREAM all map to BLOB, and strings are limited to 1024
            // characters.
            case BYTEBUFFER:
                colType = "BLOB";
                break;
            case LONG:
                colType = "BIGINT";
                break;
            case DOUBLE:
                colType = "DOUBLE";
                break;
            case OBJECT:
                colType = "BLOB";
                break;
            case STREAM:
                colType = "BLOB";
                break;
            case STRING:
                colType = "VARCHAR(1024)";
                break;
            default:
                // Any other field type is rejected before the table is altered.
                throw new NotYetImplementedException();
        }
        
        // The field name is used unchanged as the column name.
        String sql = "ALTER TABLE " + tableName + " ADD " + field.getName() + " " + colType;
        LoggerFactory.getLogger(Table.class).info(sql + " <- " + Thread.currentThread());
        con.createStatement().execute(sql);
    }
}
