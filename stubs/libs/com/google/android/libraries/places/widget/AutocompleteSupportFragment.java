// Stand-in for the Places SDK's AutocompleteSupportFragment (on android.support): the typed text is
// resolved with the platform's android.location.Geocoder when the keyboard action is pressed.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import java.io.IOException;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private EditText input;
    private ImageButton clear;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout row = new LinearLayout(context);
        input = new EditText(context);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Here a search runs only on the keyboard action, in place; the real fragment opens the
        // Places autocomplete screen when tapped.
        input.setOnEditorActionListener((v, actionId, event) -> {
            resolve(v.getText().toString());
            return true;
        });
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clear = new ImageButton(context);
        clear.setId(context.getResources().getIdentifier("place_autocomplete_clear_button", "id", context.getPackageName()));
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setVisibility(View.GONE);
        row.addView(clear);
        return row;
    }

    public void setHint(CharSequence hint) {
        input.setHint(hint);
    }

    public void setText(CharSequence text) {
        input.setText(text);
    }

    /** Every field is always filled. */
    public void setPlaceFields(List<Place.Field> fields) {}

    /** The platform geocoder takes no country filter. */
    public void setCountry(String country) {}

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void resolve(String text) {
        List<Address> found = null;
        try {
            found = new Geocoder(getContext()).getFromLocationName(text, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (found == null || found.isEmpty()) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + text));
            return;
        }
        Address address = found.get(0);
        clear.setVisibility(View.VISIBLE);
        // The place is named with the typed text, whereas the real widget reports the name the
        // Places service returns.
        listener.onPlaceSelected(new Place(text, new LatLng(address.getLatitude(), address.getLongitude())));
    }
}
