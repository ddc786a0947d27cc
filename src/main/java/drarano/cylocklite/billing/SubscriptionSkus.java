/*
 * Returns the fixed six subscription product ids in a new list on each call, so a caller may
 * change it without affecting later calls.
 */
package drarano.cylocklite.billing;

import java.util.ArrayList;

public class SubscriptionSkus {
    public static ArrayList<String> getSkus() {
        ArrayList<String> moreSkus = new ArrayList<String>();
        moreSkus.add("cylocklite.subs.fullver.annual.prod1");
        moreSkus.add("cylocklite.subs.fullver.annual.prod2");
        moreSkus.add("cylocklite.subs.fullver.annual.prod3");
        moreSkus.add("cylocklite.subs.fullver.annual.prod4");
        moreSkus.add("cylocklite.subs.fullver.annual.prod5");
        moreSkus.add("cylocklite.subs.fullver.annual.prod6");
        return moreSkus;
    }
}
