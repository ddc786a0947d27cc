/*
 * Shows whether the app has been bought and points the main button at either a purchase flow or
 * the store's subscription page. onCreateView binds the views and draws them from prices and
 * descriptions cached in the default shared preferences, via applyState. setPurchaseInfo and
 * updatePurchaseInfo later redraw with values from the caller and record the productId that the
 * buy listener hands to MainActivity.startPurchase. onResume starts a license check and puts a
 * connecting label on the buy button, which stays until applyState runs again.
 */
package drarano.cylocklite.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import drarano.cylocklite.LicenseCheckService;
import drarano.cylocklite.MainActivity;
import drarano.cylocklite.R;
import drarano.cylocklite.util.AppInfo;

public class AboutFragment extends Fragment {

    /**
     * Selects one of the two layouts in applyState; onCreateView and setPurchaseInfo refresh it
     * from AppInfo, updatePurchaseInfo does not.
     */
    boolean isPurchased;
    /**
     * Cached highest price, drawn struck through beside the current price whenever the two strings
     * differ.
     */
    String highestPrice;
    /**
     * Null until setPurchaseInfo or updatePurchaseInfo runs, so a buy click before then passes
     * null to startPurchase.
     */
    String productId;
    SharedPreferences prefs;
    Button buyButton;
    Button visitButton;
    TextView purchaseNameView;
    TextView purchasePriceView;
    TextView purchasePrice2View;
    TextView titleView;
    TextView descView;

    View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The market: URI opens the store app; when no activity handles it the exception
                // sends the user to the web store page instead.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=drarano.cylocklite")));
            }
            catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account")));
            }
        }
    };

    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes the host is MainActivity; any other host throws ClassCastException
            // here.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.startPurchase(productId);
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AboutFragment.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Redraws every purchase-related view, so callers pass the full price text and description
     * each time; prefs must already be set, because the not-purchased branch reads it.
     */
    void applyState(String priceDesc, String description) {
        if (isPurchased) {
            purchaseNameView.setText(R.string.about_pur_name_full);
            purchasePriceView.setVisibility(TextView.GONE);
            purchasePrice2View.setVisibility(TextView.GONE);
            titleView.setVisibility(TextView.GONE);
            descView.setVisibility(TextView.GONE);
            buyButton.setText(R.string.btn_text_managesub);
            buyButton.setOnClickListener(storeClickListener);
        }
        else {
            purchaseNameView.setText(R.string.about_pur_name_free);

            // With a null priceDesc the strike-through view and highestPrice are left as they
            // were, and the price view below is given null text.
            if (priceDesc != null) {
                // The default is priceDesc itself, so with no cached highest price the two match
                // and the old price stays hidden. Example: priceDesc "1.99" with cached "2.99"
                // shows "2.99" struck through.
                highestPrice = prefs.getString(getString(R.string.pref_cached_highest_price), priceDesc);
                if (!priceDesc.equals(highestPrice)) {
                    purchasePrice2View.setText(highestPrice);
                    // OR keeps the view's existing paint flags and only adds the strike-through.
                    purchasePrice2View.setPaintFlags(purchasePrice2View.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    purchasePrice2View.setVisibility(TextView.VISIBLE);
                }
                else {
                    purchasePrice2View.setVisibility(TextView.GONE);
                }
            }
            purchasePriceView.setText(priceDesc);
            purchasePriceView.setVisibility(TextView.VISIBLE);
            descView.setText(description);
            titleView.setVisibility(TextView.VISIBLE);
            descView.setVisibility(TextView.VISIBLE);
            buyButton.setText(R.string.btn_text_buy);
            buyButton.setOnClickListener(buyClickListener);
        }
    }

    public void setPurchaseInfo(String productId, String priceDesc, String description) {
        // Returns while detached, because the purchase check needs an activity context.
        if (getActivity() == null) return;
        isPurchased = AppInfo.isPurchased(getActivity());
        applyState(priceDesc, description);
        this.productId = productId;
    }

    /**
     * Same redraw as setPurchaseInfo but keeps the current isPurchased value instead of asking
     * AppInfo again.
     */
    public void updatePurchaseInfo(String productId, String priceDesc, String description) {
        if (getActivity() == null) return;
        applyState(priceDesc, description);
        this.productId = productId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Must precede applyState below, which reads prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isPurchased = AppInfo.isPurchased(getActivity());
        buyButton = (Button) view.findViewById(R.id.about_btn_buy);
        visitButton = (Button) view.findViewById(R.id.about_btn_visit);
        purchaseNameView = (TextView) view.findViewById(R.id.about_pur_name);
        purchasePriceView = (TextView) view.findViewById(R.id.about_pur_price);
        purchasePrice2View = (TextView) view.findViewById(R.id.about_pur_price2);
        titleView = (TextView) view.findViewById(R.id.about_title1);
        descView = (TextView) view.findViewById(R.id.about_desc1);

        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("http://www.cyauth.com/");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });

        TextView aboutDesc2View = (TextView) view.findViewById(R.id.about_desc2);
        aboutDesc2View.setMovementMethod(LinkMovementMethod.getInstance());
        TextView appVerView = (TextView) view.findViewById(R.id.about_appver);
        appVerView.setText(AppInfo.getVersionName(getActivity()));

        String cachedPriceDesc = prefs.getString(getString(R.string.pref_cached_prod_price),
                getString(R.string.pref_default_prod_price));
        String cachedDesc = prefs.getString(getString(R.string.pref_cached_prod_desc),
                getString(R.string.pref_default_prod_desc));
        // applyState replaces this value again whenever the cached price it gets is not null.
        highestPrice = prefs.getString(getString(R.string.pref_cached_highest_price), getString(R.string.pref_default_prod_price));
        applyState(cachedPriceDesc, cachedDesc);

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already run applyState, so the connecting label set next replaces the
        // buy or manage text until new purchase info arrives.
        LicenseCheckService.startLicenseCheck(getActivity());
        buyButton.setText(R.string.btn_text_connecting);
    }

}
