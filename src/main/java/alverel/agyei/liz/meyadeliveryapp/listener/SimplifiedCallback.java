package alverel.agyei.liz.meyadeliveryapp.listener;

import com.mapbox.api.directions.v5.models.DirectionsResponse;

import retrofit2.Call;
import retrofit2.Callback;

import timber.log.Timber;

/**
 * The Base Callback class to be called when retrieving calculated routes. Failures are logged here
 * so only the response handling needs to be defined where necessary.
 */
public abstract class SimplifiedCallback implements Callback<DirectionsResponse>{

    /**
     * Unless a subclass overrides this, a failed request is only logged, and onResponse is not
     * called for it.
     */
    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
        Timber.e(throwable, throwable.getMessage());
    }
}
