/*
 * Holds one name and one ordering position behind plain getters and setters; until set, the name
 * is "" and the position 0, so unset entries sort first together.
 */
package app.movies.model;

/**
 * A named entry of a title's ordered list (the studios of a disc), with its place in that list.
 */
public class Language {

    private String name = "";
    private int sortOrder = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
