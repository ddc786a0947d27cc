/*
 * Shows one tutorial page, picking its layout from a page number stored in the fragment's
 * arguments bundle.
 */
package drarano.cylocklite.g;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import drarano.cylocklite.R;

public class TutorialFragment extends Fragment {
    int pageNumber;

    /**
     * The number goes into the arguments, not a field, so it is still there when the system
     * recreates the fragment.
     */
    public static final TutorialFragment newInstance(int pgNum){
        TutorialFragment tf = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_PG_NUM", pgNum);
        tf.setArguments(args);
        return tf;
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b){
        int layoutSelected = R.layout.tut_layout1;

        pageNumber = getArguments().getInt("EXTRA_PG_NUM");

        // Page 1 and any number outside 2 to 4 keep the first layout.
        switch(pageNumber){
            case 1:
                //the default
                break;
            case 2:
                layoutSelected = R.layout.tut_layout2;
                break;
            case 3:
                layoutSelected = R.layout.tut_layout3;
                break;
            case 4:
                layoutSelected = R.layout.tut_layout4;
        }

        // Passing false attaches nothing yet; the fragment manager adds the returned view to the
        // container.
        View rootView = li.inflate(layoutSelected, vg, false);
        return rootView;
    }
}
