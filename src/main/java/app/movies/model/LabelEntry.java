package app.movies.model;

/**
 * A labelled entry with a count. All fields start null or 0.
 */
public class LabelEntry extends MediaSource {

    private String name3;
    private int count;
    private String code;
    private String label;

    public void setCount(int count) {
        this.count = count;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public String getName3() {
        return name3;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
