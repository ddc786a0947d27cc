/*
 * Holds one row of the widget selection list: its key, its label and whether it is enabled.
 */
package drarano.cylocklite.account;

public class WidgetItem {
    public long key = 0;
    public String label = null;
    public boolean enabled = false;

    public WidgetItem() {

    }
}
