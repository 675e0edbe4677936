/*
 * Overlays a full-size view from the customprogressdialogview layout on an Activity's window root
 * and toggles its visibility. The view is attached once, in the constructor, and starts hidden;
 * show and hide only switch it between visible and gone.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import alverel.agyei.liz.meyadeliveryapp.R;

public class CustomProgressDialog {


    private View view;


    private Context mContext;

    public CustomProgressDialog(Context context) {
        this.mContext = context;

        // The context must be an Activity, since it is cast to one to reach the content view,
        // whose root view receives the overlay.
        ViewGroup viewGroup = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content).getRootView();
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT is -1, the same value as RelativeLayout.TRUE, so this turns centering on.
        params.addRule(RelativeLayout.CENTER_IN_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        view = layoutInflater.inflate(R.layout.customprogressdialogview, null);
        viewGroup.addView(view, params);
        hide();
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
