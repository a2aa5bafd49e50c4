// Stand-in for the host platform: one item of a drop-down list (caption and value).
package kd.bos.form.field;

public class ComboItem {

    private String caption;
    private String value;

    public ComboItem() {
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
