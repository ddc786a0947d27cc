/*
 * Binds each of three debug-layout buttons to one debug screen, so a tap starts that screen;
 * openOnClick does the binding for a single button.
 */
package drarano.cylocklite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import drarano.cylocklite.debug.SkuDetailsActivity;
import drarano.cylocklite.debug.ViewPurchasesActivity;
import drarano.cylocklite.debug.ViewSyncFileActivity;

/**
 * Debug menu that MainActivity opens after the toolbar logo is tapped 11 times. Each button opens
 * one of the debug screens.
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        openOnClick(R.id.debug_btn_skudetails, SkuDetailsActivity.class);
        openOnClick(R.id.debug_btn_purchases, ViewPurchasesActivity.class);
        openOnClick(R.id.debug_btn_syncfile, ViewSyncFileActivity.class);
    }

    /**
     * The parameter is final so the anonymous listener can capture it, and each call captures its
     * own class.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DebugActivity.this is needed because inside the listener plain this is the
                // listener, which is not a Context.
                startActivity(new Intent(DebugActivity.this, screen));
            }
        });
    }
}
