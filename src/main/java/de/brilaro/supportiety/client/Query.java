/*
 * Writes the page number and page size of a ticket search into a JSON object under the keys
 * "pageNumber" and "pageSize". The nested QueryResultSet holds one page that comes back, with its
 * page number, page size and result list.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.json.JSONObject;

import java.util.List;

/**
 * A search for tickets, one page of the results at a time.
 */
public class Query {
    private final int pageNumber;
    private final int pageSize;

    public Query(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    /**
     * Builds a new JSON object on each call and writes both values as they were given, without
     * checking their range.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("pageNumber", pageNumber);
        json.put("pageSize", pageSize);
        return json;
    }

    /**
     * One page of the results of a query.
     */
    public static class QueryResultSet<T> {
        private final int pageNumber;
        private final int pageSize;
        private final List<T> results;

        public QueryResultSet(int pageNumber, int pageSize, List<T> results) {
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
            this.results = results;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public int getPageSize() {
            return pageSize;
        }

        public List<T> getResults() {
            return results;
        }
    }
}
