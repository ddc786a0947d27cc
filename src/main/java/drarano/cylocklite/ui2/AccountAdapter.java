/*
 * Shows accounts in a RecyclerView, each row with its OTP code and provider icon. When the
 * hide-OTP preference is set, the row's top layer slides aside to reveal the code. Each row's
 * reveal state lives in two parallel arrays, revealed and offsets, indexed by adapter position.
 * refreshState rebuilds them whenever the list is replaced, and onItemMove swaps them along with
 * the accounts so a drag keeps each row's state. Drag reordering comes in through
 * AccountMoveListener: onItemMove reorders live, and onItemMoved writes sortOrder and passes the
 * list to AccountSync. The context, listener, icons, width and hideOtp are captured in
 * createAccountViewHolder, so binding depends on a holder having been created first.
 */
package drarano.cylocklite.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import drarano.cylocklite.R;
import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountSync;
import drarano.cylocklite.account.ProviderIcons;

import java.util.ArrayList;
import java.util.Collections;

public class AccountAdapter extends RecyclerView.Adapter implements AccountMoveListener {

    /**
     * Taken from the parent view when holders are created; it is also the AccountViewListener that
     * receives taps and buy requests.
     */
    Context context;
    AccountViewListener listener;
    ProviderIcons providerIcons;

    /**
     * When false, rows at adapter position 3 or higher show a buy button in place of the code.
     */
    private boolean premium;

    /**
     * True where a row's top layer is slid open. It is null when the list is empty, and bind
     * checks for that.
     */
    private boolean[] revealed;
    /**
     * Width of a row's top layer while open, used to restore the row on rebind.
     */
    private int[] offsets;
    /**
     * Screen width in pixels, which is the top layer's closed width. It stays 0 until a holder is
     * created.
     */
    private int width;
    /**
     * Read from pref_hideotp on each holder creation; swiping and the chevron only apply when this
     * is set.
     */
    private boolean hideOtp;

    private ArrayList<Account2> accounts;

    /**
     * Keeps the given list object itself, so setAccounts later clears and refills that same list.
     */
    public AccountAdapter(ArrayList<Account2> accounts) {
        this.accounts = accounts;
        this.width = 0;
        this.premium = false;
        refreshState();
    }

    /**
     * Exchanges both reveal values of two rows. Both arrays must be non-null and both indices in
     * range.
     */
    private void swapState(int fromPos, int toPos) {
        boolean revealedState = revealed[fromPos];
        revealed[fromPos] = revealed[toPos];
        revealed[toPos] = revealedState;
        int offsetState = offsets[fromPos];
        offsets[fromPos] = offsets[toPos];
        offsets[toPos] = offsetState;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAccountViewHolder(parent, viewType);
    }

    /**
     * Only stores the code on the account without notifying the view, so the new code shows on the
     * next bind. Positions past the end are ignored.
     */
    public void setOtpAt(int position, String otp){
        if(accounts == null)
            return;

        if(position < accounts.size()){
            Account2 acc = accounts.get(position);
            acc.setCode(otp);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAccount((AccountViewHolder)holder, position);
    }


    public void bindAccount(AccountViewHolder holder, int position) {
        holder.bind(accounts.get(position));
    }


    /**
     * Refills the list in place, then resets every row to closed because the old positions no
     * longer match, then redraws all rows.
     */
    public void setAccounts(ArrayList<Account2> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        refreshState();
        notifyDataSetChanged();
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * Moves the item by adjacent swaps so the rows between shift by one. For example, moving 0 to
     * 3 swaps (0,1), (1,2) and (2,3), leaving the old item 0 at 3 and items 1 to 3 at 0 to 2, with
     * reveal state moved the same way.
     */
    @Override
    public void onItemMove(int fromPos, int toPos) {
        if(fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(accounts, i, i + 1);
                swapState(i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(accounts, i, i - 1);
                swapState(i, i - 1);
            }
        }
        notifyItemMoved(fromPos, toPos);
    }

    /**
     * Returns null for a missing list or a position past the end.
     */
    public Account2 getAccount(int position) {
        if(accounts == null)
            return null;

        if(position < accounts.size())
            return accounts.get(position);
        else
            return null;
    }

    /**
     * Fails at once if the hosting context cannot receive taps. It reloads the icons, screen width
     * and hide-OTP preference each time, so a holder created later sees the current preference for
     * all rows.
     */
    public AccountViewHolder createAccountViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        if( !(context instanceof AccountViewListener) ) {
            throw new RuntimeException(context.toString()
                    + " must implement AccountViewListener");
        } else {
            listener = (AccountViewListener) context;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.list_item_account, parent, false);

        providerIcons = new ProviderIcons(context);
        width = context.getResources().getDisplayMetrics().widthPixels;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        hideOtp = prefs.getBoolean(context.getString(R.string.pref_hideotp), false);
        return new AccountViewHolder(view);
    }

    /**
     * The positions are not used. Every account's sortOrder is rewritten to its current index,
     * e.g. after moving 0 to 3 the four rows get 0, 1, 2, 3 in their new order, and then the whole
     * list is synced.
     */
    @Override
    public void onItemMoved(int fromPos, int toPos) {
        for(int i = 0; i < accounts.size(); i++) {
            // update the local order value
            accounts.get(i).sortOrder = i;
        }
        AccountSync.syncAccounts(context, accounts);
    }

    /**
     * Implemented by the hosting context, which createAccountViewHolder enforces.
     */
    public interface AccountViewListener {
        void onAccountTapped(long accountId);
        void onBuyRequested();
    }

    /**
     * Arrays are sized to the current list, with every row closed. A null or empty list leaves
     * them null.
     */
    public void refreshState() {
        if(accounts != null && accounts.size() > 0) {
            revealed = new boolean[accounts.size()];
            offsets = new int[accounts.size()];
            for (int i = 0; i < revealed.length; i++) {
                revealed[i] = false;
                offsets[i] = 0;
            }
        } else {
            revealed = null;
            offsets = null;
        }
    }

    /**
     * The upper layer covers the row. The under layer holds the hidden code or a buy button and is
     * placed by its X at the upper layer's right edge.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        View upperLayer;
        View underLayer;
        TextView usernameView;
        TextView otpView;
        TextView hiddenOtpView;
        ImageView bannerView;
        ImageButton chevronButton;
        Button buyButton1, buyButton2;

        GestureDetectorCompat gestureDetector;

        public AccountViewHolder(View view) {
            super(view);

            gestureDetector = new GestureDetectorCompat( context, new SwipeGestureListener() );

            upperLayer = view.findViewById(R.id.acc_upperlayer);
            underLayer = view.findViewById(R.id.acc_underlayer);
            usernameView = (TextView) view.findViewById(R.id.acc_username);
            otpView = (TextView) view.findViewById(R.id.acc_otp);
            hiddenOtpView = (TextView) view.findViewById(R.id.acc_otp_hidden);
            bannerView = (ImageView) view.findViewById(R.id.acc_spbanner);
            chevronButton = (ImageButton) view.findViewById(R.id.acc_chevron);
            buyButton1 = (Button) view.findViewById(R.id.acc_buy1);
            buyButton2 = (Button) view.findViewById(R.id.acc_buy2);

            upperLayer.setOnTouchListener(this);
            upperLayer.setOnClickListener(this);
            chevronButton.setOnClickListener(this);
            otpView.setOnClickListener(this);
            buyButton2.setOnClickListener(this);
            buyButton1.setOnClickListener(this);
            hiddenOtpView.setOnLongClickListener(this);
            otpView.setOnLongClickListener(this);
        }

        /**
         * The banner is set only when ProviderIcons returns a positive resource id.
         */
        public void bind(Account2 acc) {
            usernameView.setText(acc.label);
            int bannerId = providerIcons.getProviderIconId(acc.providerId);
            if(bannerId > 0) {
                Bitmap sourceBm = BitmapFactory.decodeResource(context.getResources(), bannerId);
                RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(context.getResources(), sourceBm);
                roundedBitmap.setCircular(true);
                bannerView.setImageDrawable(roundedBitmap);
            }
            if(hideOtp) {
                otpView.setVisibility(View.GONE);
                chevronButton.setVisibility(View.VISIBLE);

                // Without premium, rows where getAdapterPosition() is 3 or more show a buy button instead of the
                // code.
                if(!premium && getAdapterPosition() >= 3) {
                    hiddenOtpView.setVisibility(View.GONE);
                    buyButton2.setVisibility(View.VISIBLE);
                } else {
                    hiddenOtpView.setText(acc.getFormattedCode());
                    hiddenOtpView.setVisibility(View.VISIBLE);
                    buyButton2.setVisibility(View.GONE);
                }
            } else {
                chevronButton.setVisibility(View.GONE);
                if(!premium && getAdapterPosition() >= 3) {
                    otpView.setVisibility(View.GONE);
                    buyButton1.setVisibility(View.VISIBLE);
                } else {
                    otpView.setText(acc.getFormattedCode());
                    otpView.setVisibility(View.VISIBLE);
                    buyButton1.setVisibility(View.GONE);
                }
            }

            // An open row starts at its saved offset, and any other row at full width, which puts
            // the under layer just off screen. For example, with width 1080 and offset 800, the
            // upper layer is 800 wide and the under layer sits at x 800.
            if(revealed != null && getAdapterPosition() < revealed.length) {
                if(width <= 0)
                    width = context.getResources().getDisplayMetrics().widthPixels;
                final int initw = revealed[getAdapterPosition()] ? offsets[getAdapterPosition()] : width;
                upperLayer.getLayoutParams().width = initw;
                underLayer.setX(initw);
            }
        }

        /**
         * Removes spaces before copying, so " 123 456 " becomes "123456". Then it shows a toast
         * and logs a COPY_OTP analytics event.
         */
        void copyOtp(String rawData) {
            String formatted = rawData.trim().replaceAll(" ", "");
            ClipboardManager mgr = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData otpClip = ClipData.newPlainText("OTP", formatted);
            mgr.setPrimaryClip(otpClip);
            Toast.makeText(context, "OTP Copied", Toast.LENGTH_SHORT).show();

            Bundle data = new Bundle();
            data.putInt("value", 1);
            FirebaseAnalytics.getInstance(context).logEvent("FEATURE_USED.COPY_OTP", data);
        }

        /**
         * A tap on the top layer or the visible code opens the account. The chevron toggles the
         * reveal, and either buy button forwards to the listener.
         */
        @Override
        public void onClick(View v) {
            if(v.getId() == upperLayer.getId() || v.getId() == otpView.getId()) {
                long accountId = accounts.get(getAdapterPosition()).id;

                listener.onAccountTapped(accountId);
            } else if( v.getId() == chevronButton.getId() ) {
                if(!revealed[getAdapterPosition()])
                    expand();
                else
                    collapse();
            } else if(v.getId() == buyButton2.getId() || v.getId() == buyButton1.getId()) {
                listener.onBuyRequested();
            }
        }

        /**
         * Returns false for any other view so the long press gets its default handling.
         */
        @Override
        public boolean onLongClick(View v) {
            boolean eventHandled = true;
            if(v.getId() == otpView.getId()) {
                copyOtp(otpView.getText().toString());
            } else if(v.getId() == hiddenOtpView.getId()) {
                copyOtp(hiddenOtpView.getText().toString());
            } else {
                eventHandled = false;
            }
            return eventHandled;
        }

        /**
         * The gesture detector turns touches on the top layer into taps and flings.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * The top layer shrinks by the width of whichever under view is visible. For example, 1080
         * minus a 280-wide code gives 800. The target is stored in offsets so a rebind reopens the
         * row there.
         */
        void expand() {
            final int targetWidth;
            if(hiddenOtpView.getVisibility() == View.VISIBLE) {
                targetWidth = upperLayer.getWidth() - hiddenOtpView.getWidth();
            } else {
                targetWidth = upperLayer.getWidth() - buyButton2.getWidth();
            }
            SlideAnimation anim = new SlideAnimation(upperLayer, underLayer, targetWidth, true);
            anim.setDuration(350);
            upperLayer.startAnimation(anim);
            revealed[getAdapterPosition()] = true;
            offsets[getAdapterPosition()] = targetWidth;
        }

        /**
         * Slides back to full screen width and stores that width as the row's offset.
         */
        void collapse() {
            SlideAnimation anim = new SlideAnimation(upperLayer, underLayer, width, false);
            anim.setDuration(350);
            upperLayer.startAnimation(anim);
            revealed[getAdapterPosition()] = false;
            offsets[getAdapterPosition()] = width;
        }

        private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * Any failure, such as a position no longer in the list, is swallowed and reported as
             * not handled.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean eventHandled = false;
                try {
                    long accountId = accounts.get(getAdapterPosition()).id;

                    listener.onAccountTapped(accountId);
                    eventHandled = true;
                } catch(Exception ex){}

                return eventHandled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Direction comes from the start and end X only. A left fling opens and a right
                // fling closes, and only in hide-OTP mode.
                if(e1.getX() > e2.getX()) {
                    // swipe left
                    if( hideOtp && !revealed[getAdapterPosition()] )
                        expand();
                } else {
                    // swipe right
                    if( hideOtp && revealed[getAdapterPosition()] )
                        collapse();
                }
                return true;
            }
        }
    }

    /**
     * Animates the top layer's width linearly from its width at construction to a target, moving
     * the under layer with it. Expanding from 1080 to 800, at interpolatedTime 0.5 the width is
     * 1080 minus 140, which is 940.
     */
    public class SlideAnimation extends Animation {
        private final View upperView;
        private final View underView;
        private final int targetWidth;
        private final boolean expanding;
        private final int startWidth;
        public SlideAnimation(View upperView, View underView, int targetWidth, boolean expanding) {
            this.upperView = upperView;
            this.underView = underView;
            this.targetWidth = targetWidth;
            this.expanding = expanding;
            startWidth = this.upperView.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final int newWidth;
            if(expanding) {
                newWidth = startWidth - (int)((startWidth - targetWidth) * interpolatedTime);
            } else {
                newWidth = startWidth + (int)((targetWidth - startWidth) * interpolatedTime);

            }
            // Each frame sets both the under layer's X and the top layer's width, then asks for
            // layout so the new width takes effect.
            underView.setX(newWidth);
            upperView.getLayoutParams().width = newWidth;
            upperView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework the animation changes the view's bounds, since
            // each frame resizes the top layer.
            return true;
        }
    }
}
