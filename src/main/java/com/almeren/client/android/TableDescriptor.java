package com.almeren.client.android;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Names one table of the agent's database and builds its SQL; its content Uri is how the database
 * adapter is told which table a call is for.
 */
class TableDescriptor {

    private final String schema;
    private final String tableName;

    public TableDescriptor(String schema, String prefix, String name) {
        this.schema = schema;
        this.tableName = prefix + name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdColumn() {
        return "_id";
    }

    /**
     * Default order: rows in the order they were inserted.
     */
    public String getOrderBy() {
        return orderBy(getIdColumn(), "ASC");
    }

    protected String orderBy(String column, String direction) {
        return column + " " + direction;
    }

    public Uri getContentUri() {
        return Uri.parse("content://" + schema + "/" + tableName);
    }

    protected SqlTable createTable(String name) {
        return new SqlTable(name);
    }

    /**
     * Builds a CREATE TABLE statement one column at a time.
     */
    static class SqlTable {
        private final String name;
        private final List<String> columns = new ArrayList<>();

        SqlTable(String name) {
            this.name = name;
        }

        SqlTable column(String column, String type, String... constraints) {
            StringBuilder definition = new StringBuilder(column).append(' ').append(type);
            for (String constraint : constraints) {
                definition.append(' ').append(constraint);
            }
            columns.add(definition.toString());
            return this;
        }

        @Override
        public String toString() {
            return "CREATE TABLE IF NOT EXISTS " + name + " (" + String.join(", ", columns) + ")";
        }
    }
}
