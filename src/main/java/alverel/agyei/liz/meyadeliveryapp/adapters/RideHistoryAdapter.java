package alverel.agyei.liz.meyadeliveryapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;

import alverel.agyei.liz.meyadeliveryapp.R;
import alverel.agyei.liz.meyadeliveryapp.RideHistoryDetailsActivity;
import alverel.agyei.liz.meyadeliveryapp.model.Delivery;

/**
 * A RecyclerViewAdapter used to display the past rides
 * @param <T>   The objects to be displayed in the RecyclerView
 */
public class RideHistoryAdapter<T> extends RecyclerView.Adapter<RideHistoryAdapter.ParentViewHolder> {

    /**
     * Context
     */
    private Context mContext;

    /**
     * The objects to be displayed
     */
    private LinkedList<T> mRides;

    /**
     * This list runs in parallel with mRides: entry i belongs to ride i. It needs at least as many
     * entries as mRides, or binding fails.
     */
    private LinkedList<T> mFromToLocations;

    /**
     * The position of the given ride in the LinkedList
     */
    private int mPos;

    /**
     * Constructor
     * @param rides         the list of objects to be displayed
     * @param locations     the from/to locations of each ride
     * @param mContext      the context
     * @param pos           the position of the given ride within the list
     */
    public RideHistoryAdapter(LinkedList rides, LinkedList locations, Context mContext, int pos) {
        this.mContext = mContext;
        this.mRides = rides;
        this.mFromToLocations = locations;
        this.mPos = pos;
    }

    /**
     * Sets the ViewHolder prior to displaying items in the RecyclerView
     * @param parent        the view group for the given RecyclerView
     * @param viewType      the type of view that will be in the ViewHolder
     * @return              the newly created ViewHolder
     */
    @NonNull
    @Override
    public ParentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ride_history_item,
                parent, false);
        // This always builds a ViewHolderTagGrid, which the cast in onBindViewHolder relies on.
        return new ViewHolderTagGrid(view);

    }

    /**
     * Gets the item at the given position within the linked list
     * @param i     position in linked list
     * @return      the corresponding object if present in list
     */
    public Object getItem(int i) {
        // Returns null only for a null or empty list; an index outside a non-empty list still
        // throws.
        return mRides != null && mRides.size() > 0 ? mRides.get(i) : null;
    }

    /**
     * Binds the ViewHolder to the each object from the LinkedList
     * @param holder        the ViewHolder to be bound to
     * @param position      the position of the object to be bound
     */
    @Override
    public void onBindViewHolder(ParentViewHolder holder, int position){

        // Every element of mRides is cast to Delivery, whatever T is. These lines run outside the
        // try below, so a bad cast or an index past the end of either list is not caught.
        String rideType = "Delivery of " + ((Delivery) mRides.get(position)).getPackageName();
        String rideStatus = "Delivery ID#: " + ((Delivery) mRides.get(position)).getDeliveryTicket();
        // For example, a cost of 12.5 shows as "GHS12.50". String.format uses the default locale,
        // so the decimal separator can be a comma.
        String price = "GHS" + String.format("%.2f",
                ((Delivery) mRides.get(position)).getDeliveryCost());
        String fromAndTo = mFromToLocations.get(position).toString();
        ViewHolderTagGrid viewHolder = (ViewHolderTagGrid) holder;
        try {

            viewHolder.tvPrice.setText(price);
            viewHolder.tvDateTime.setText(rideStatus);
            viewHolder.tvRideStatus.setText(rideType);//-- name of package
            viewHolder.tvDropOff.setText(fromAndTo);

            Delivery d = (Delivery) mRides.get(position);

            viewHolder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), RideHistoryDetailsActivity.class);
                // Passing the Delivery as a Serializable extra requires every non-transient field
                // it holds, Location included, to be Serializable too.
                intent.putExtra("delivery", d);
                v.getContext().startActivity(intent);
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gets the number of items to display in the RecyclerView
     * @return      the count of items to display
     */
    @Override
    public int getItemCount() {
        return  mRides != null ? mRides.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, which matches the one holder class created in
        // onCreateViewHolder.
        return 0;
    }

    /**
     * The ParentViewHolder used to display the given ride type
     */
    public static class ParentViewHolder extends RecyclerView.ViewHolder {
        public ParentViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * ViewHolderTagGrid used to display items
     */
    public class ViewHolderTagGrid extends ParentViewHolder {
        public TextView tvDropOff;
        public TextView tvPrice;
        public TextView tvRideStatus;
        public TextView tvDateTime;

        public ViewHolderTagGrid(View itemView) {
            super(itemView);

            tvDropOff = (TextView)
                    itemView.findViewById(R.id.dropOffLocationTextView);
            tvPrice = (TextView) itemView.findViewById(R.id.priceTextView);
            tvRideStatus = (TextView) itemView.findViewById(R.id.rideStatusTextView);
            tvDateTime = (TextView) itemView.findViewById(R.id.dateTimeTextView);
        }
    }
}
