/*
 * Shows the provider icon library in a grid and works as a picker: tapping an icon returns its ids
 * to the calling activity and closes this screen.
 */
package drarano.cylocklite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import drarano.cylocklite.account.ProviderIcons;
import drarano.cylocklite.ui2.IconGridAdapter;
import drarano.cylocklite.util.GridAutofitLayoutManager;

public class IconLibraryActivity extends AppCompatActivity
        implements IconGridAdapter.IconClickListener {

    @Override
    public void onIconSelected(int providerId, int resourceId) {
        // The caller reads both the provider id and the drawable resource id from this RESULT_OK
        // intent, under these keys.
        Intent intent = new Intent();
        intent.putExtra("IconLibraryActivity.retProvId", providerId);
        intent.putExtra("IconLibraryActivity.retResId", resourceId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_library);

        GridAutofitLayoutManager iconGridLayoutManager = new GridAutofitLayoutManager(this, 240);
        RecyclerView iconGridView = (RecyclerView)findViewById(R.id.iconlib_recycler_view);
        iconGridView.setLayoutManager(iconGridLayoutManager);

        ProviderIcons pi = new ProviderIcons(this);
        // The adapter gets its icon set from ProviderIcons and reports taps back to this activity
        // through onIconSelected.
        IconGridAdapter gridAdapter = new IconGridAdapter(pi.getIconSparseArray());
        gridAdapter.setListener(this);
        iconGridView.setAdapter(gridAdapter);
    }
}
