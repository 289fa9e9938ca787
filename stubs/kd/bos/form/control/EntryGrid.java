/*
 * Stand-in for the host platform: an entry's grid; it keeps the footer data set on it.
 */
package kd.bos.form.control;

import java.util.Map;

public class EntryGrid {
    private Map<String, String> floatButtomData;

    public void setFloatButtomData(Map<String, String> floatButtomData) {
        this.floatButtomData = floatButtomData;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }
}
