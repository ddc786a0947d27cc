package drarano.cylocklite.account;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.HashMap;

/**
 * Utility class for pulling resource drawable icon IDs. Contains information about the set of
 * icons currently packaged with the application and useful lookup tools.
 */
public class ProviderIcons {

    Context context;
    private final int providerCount = 70;
    SparseIntArray iconIds;
    private final String iconPrefix = "prov_";
    HashMap<String, Integer> iconIdsByName;


    public ProviderIcons(Context context) {
        this.context = context;
        this.iconIds = null;
        this.iconIdsByName = null;
    }

    /**
     * Returns a resource drawable ID for a given provider ID
     * @param provider_id The provider ID.
     * @return The resource drawable ID of the image to use for the provider type.
     */
    public int getProviderIconId(int provider_id) {
        String resourceName = this.iconPrefix + String.valueOf(provider_id);

        return this.context.getResources().getIdentifier(resourceName, "drawable", this.context.getPackageName());
    }

    public int getIconIdByName(String id) {
        if (this.iconIdsByName == null) {
            initNameMap();
        }

        Integer value = this.iconIdsByName.get(id);

        return (value != null ? value : 0);
    }

    public void initNameMap() {
        this.iconIdsByName = new HashMap<String, Integer>();
        this.iconIdsByName.put("facebook", 30);
        this.iconIdsByName.put("google", 31);
        this.iconIdsByName.put("microsoft", 32);
        this.iconIdsByName.put("amazon", 33);
        this.iconIdsByName.put("dropbox", 34);
        this.iconIdsByName.put("evernote", 35);
        this.iconIdsByName.put("bitbucket", 38);
        this.iconIdsByName.put("wordpress.com", 41);
        this.iconIdsByName.put("eveonline", 49);
        this.iconIdsByName.put("xero", 55);
        this.iconIdsByName.put("github", 56);
        this.iconIdsByName.put("digitalocean", 58);
        this.iconIdsByName.put("heroku", 59);
        this.iconIdsByName.put("linodemanager", 60);
        this.iconIdsByName.put("lastpass", 65);
        this.iconIdsByName.put("angellist", 66);
        this.iconIdsByName.put("coinbase", 67);
    }

    /**
     * Returns an integer SparseArray mapping provider IDs to resource drawable IDs
     * @return SparseIntArray mapping provider IDs to resource drawable IDs.
     */
    public SparseIntArray getIconSparseArray() {

        if (this.iconIds != null) {
            return this.iconIds;
        }

        this.iconIds = new SparseIntArray();

        for (int i = 1; i <= this.providerCount; i++) {
            int resourceId = this.getProviderIconId(i);
            if (resourceId != 0) {
                this.iconIds.append(i, resourceId);
            }
        }

        return this.iconIds;
    }

}
