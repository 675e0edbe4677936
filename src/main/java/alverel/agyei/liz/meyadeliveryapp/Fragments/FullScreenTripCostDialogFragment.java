/*
 * Shows a trip's cost full screen, taken from the fragment arguments. As soon as its view is
 * built, it records the delivery id in the Cache and deletes the customer's node at the Firebase
 * database root. Its button dismisses the dialog and clears the cached current delivery, and the
 * dismissal is then passed to the hosting activity if that activity listens for it.
 */
package alverel.agyei.liz.meyadeliveryapp.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import alverel.agyei.liz.meyadeliveryapp.R;
import alverel.agyei.liz.meyadeliveryapp.utils.Cache;

public class FullScreenTripCostDialogFragment extends DialogFragment{

    public static String TAG = "FullScreenDialog";

    Cache cache;

    String deliveryCost = "";
    String id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        Bundle bundle= getArguments();
        // Missing arguments or a missing "cost" key both give "0.0", which onCreateView treats as
        // a free trip.
        deliveryCost = bundle!=null ? bundle.getString("cost", "0.0") : "0.0";
        id = bundle!=null ? bundle.getString("id", "") : "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.layout_full_screen_dialog, container, false);
        cache = Cache.getInstance(v.getContext());

        ((TextView)v.findViewById(R.id.txtCost)).setText(deliveryCost);
        Button btnPayMeya = (Button)v.findViewById(R.id.btnPayMeya);

        // This is a plain string match, so only exactly "0.0" relabels the button; "0" or "0.00"
        // keep the layout's text.
        if(deliveryCost.equals("0.0")) btnPayMeya.setText("DONE");

        // This runs each time the view is inflated, before any tap, so the id is stored even if
        // the button is never pressed; with no arguments it is the empty string.
        cache.storeCompletedDeliveryIds(id);

        //Delete the trip customer's delivery node: the driver keeps it as the delivery customer
        String customerId = cache.getDeliveryCustomer() != null ? cache.getDeliveryCustomer() : cache.getCustomer().getId();
        // removeValue deletes the whole subtree stored under the customer id at the database root.
        DatabaseReference customerNode = FirebaseDatabase.getInstance().getReference().child(customerId);
        customerNode.removeValue();

        btnPayMeya.setOnClickListener(payMeya -> {
            this.dismiss();
            cache.storeCurrentDelivery(null);
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The resize is done in onStart because the dialog's window exists by then;
            // MATCH_PARENT in both directions fills the screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        FragmentActivity a = getActivity();
        // A null activity fails instanceof, so a dismissal after the fragment is detached is not
        // forwarded.
        if (a instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) a).onDismiss(dialogInterface);
        }
    }
}
