/*
 * Shows the small stamp images from Stamps.stampsSmall as a tappable list and reports taps through
 * the OnStampClick callback given at construction. The array's length sets the item count. Each
 * array index is both the position bound to a row and the value passed to onClick.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Stamps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class StampRecyclerViewAdapter extends RecyclerView.Adapter<StampRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the index into Stamps.stampsSmall of the tapped stamp.
     */
    public interface OnStampClick {
        public void onClick(int position);
    }

    private OnStampClick onStampClick;

    public StampRecyclerViewAdapter(Context c, OnStampClick onStampClick) {
        this.onStampClick = onStampClick;
    }

    @Override
    public StampRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stamp_small, parent, false);
        return new StampRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StampRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.mImage.setImageResource(Stamps.stampsSmall[position]);
        // Reads getAdapterPosition when the tap happens rather than using the captured position,
        // so a recycled or moved holder reports its current index.
        holder.mView.setOnClickListener(v -> {
            onStampClick.onClick(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return Stamps.stampsSmall.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Expects the stamp_small layout to contain an ImageView with the id stampImage.
            mImage = view.findViewById(R.id.stampImage);
        }
    }
}
