/*
 * Pairs a PersonRole order with a sort key and a display label. The no-argument constructor starts
 * with ANY and empty strings, while the other stores its three arguments.
 */
package app.movies.model;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

public class SortOption {

    private MovieDatabase.PersonRole order;
    private String sortKey;
    private String label;

    public SortOption() {

        this.order = MovieDatabase.PersonRole.ANY;
        this.sortKey = "";
        this.label = "";

    }

    /**
     * Stores the three arguments unchecked, so nulls pass through to the getters.
     */
    public SortOption(MovieDatabase.PersonRole order, String sortKey, String label) {

        this.order = order;
        this.sortKey = sortKey;
        this.label = label;

    }

    public void setOrder(MovieDatabase.PersonRole order) {
        this.order = order;
    }

    public String getSortKey() {
        return sortKey;
    }

    public MovieDatabase.PersonRole getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
