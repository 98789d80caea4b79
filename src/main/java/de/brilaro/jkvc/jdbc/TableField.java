/*
 * Holds one column's name, java.sql.Types code and 1-based position, as filled in by Table.
 */
package de.brilaro.jkvc.jdbc;

class TableField
{
    @Override
    public String toString()
    {
        return "TableField [type=" + type + ", name=" + name + ", index=" + index + "]";
    }

    int type;

    String name;

    int index;
}
