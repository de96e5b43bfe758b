/*
 * Keeps Message objects in memory ordered by date, newest at position 0, and binds each one to an
 * item_message row. Every insert goes through put, which first drops an equal message and then
 * walks past all newer ones, so addItemSimple and addItemAnimated differ only in the RecyclerView
 * notice they fire. A row shows name, date and text, plus the responses of a Question, a small
 * stamp picture for "stamp" messages or a play button for "sound" messages, whose audio is fetched
 * from storage only when tapped.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.data.Stamps;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list of messages, newest first. A message whose id is listed already replaces
 * the listed one; a tap on a row opens its author's profile.
 */
public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewAdapter.ViewHolder> {

    private final Context context;
    /**
     * Changes made directly through the list that getItems returns skip the notify calls, so
     * RecyclerView is not told about them.
     */
    private final List<Message> items = new ArrayList<>();

    public MessageRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the backing list itself, so callers see later inserts and removals as they happen.
     */
    public List<Message> getItems() {
        return items;
    }

    public void addItemSimple(Message message) {
        put(message);
        notifyDataSetChanged();
    }

    /**
     * A message already present may land at a different index after put, so one insert notice
     * would not match and a full refresh is used; only a new message gets the insert animation at
     * the index put returns.
     */
    public void addItemAnimated(Message message) {
        if (items.contains(message)) {
            addItemSimple(message);
        } else {
            notifyItemInserted(put(message));
        }
    }

    public void remove(Message message) {
        int position = items.indexOf(message);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Puts the message before the older ones and returns its position. */
    private int put(Message message) {
        // Removing first keeps at most one copy, so a changed version of a listed message is
        // placed again by its new date.
        items.remove(message);
        int position = 0;
        // Skips only items strictly newer, so a message with the same date as a listed one goes
        // before it. Example: dates 30, 20, 10 and a new 20 stop at index 1, giving 30, 20 (new),
        // 20, 10.
        while (position < items.size() && items.get(position).getDate().after(message.getDate())) {
            position++;
        }
        items.add(position, message);
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = items.get(position);
        holder.name.setText(message.getUserName());
        // Non-premium names take the text view's current color, which also undoes a premium color
        // that a recycled holder may still carry.
        holder.name.setTextColor(message.isPremium() ? ContextCompat.getColor(context, R.color.premium) : holder.text.getCurrentTextColor());
        holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(message.getDate()));
        holder.text.setText(message.getText());
        // Every bind sets the background one way or the other, since 0 (transparent) must also
        // clear an unread color left on a recycled row.
        holder.itemView.setBackgroundColor(message.isRead() ? 0 : ContextCompat.getColor(context, R.color.unread));

        List<String> responses = message instanceof Question ? ((Question) message).getResponses() : null;
        holder.responses.setVisibility(responses == null ? View.GONE : View.VISIBLE);
        if (responses != null) {
            // For example, the responses Cats and Dogs become "• Cats" and "• Dogs" on two lines.
            holder.responses.setText("• " + TextUtils.join("\n• ", responses));
        }

        boolean stamp = "stamp".equals(message.getType());
        holder.stamp.setVisibility(stamp ? View.VISIBLE : View.GONE);
        if (stamp) {
            // For stamps the sound field holds the stamp's index as decimal text, so "2" picks
            // stampsSmall[2]; text that is not a number makes parseInt throw while binding.
            holder.stamp.setImageResource(Stamps.stampsSmall[Integer.parseInt(message.getSound())]);
        }

        holder.play.setVisibility("sound".equals(message.getType()) ? View.VISIBLE : View.GONE);
        holder.play.setOnClickListener(v -> FirebaseStorage.getInstance().getReference().child(message.getSound())
                .getDownloadUrl().addOnSuccessListener(uri -> {
                    MediaPlayer player = MediaPlayer.create(context, uri);
                    // create returns null when the player can't be prepared, and then nothing
                    // plays; otherwise the player releases itself when playback ends.
                    if (player != null) {
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.start();
                    }
                }));

        holder.itemView.setOnClickListener(v -> {
            Intent profile = new Intent(context, ProfileActivity.class);
            profile.putExtra("user", message.getUserId());
            context.startActivity(profile);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView date;
        final TextView text;
        final TextView responses;
        final ImageView stamp;
        final Button play;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.messageName);
            date = view.findViewById(R.id.messageDate);
            text = view.findViewById(R.id.messageText);
            responses = view.findViewById(R.id.messageResponses);
            stamp = view.findViewById(R.id.messageStamp);
            play = view.findViewById(R.id.messagePlay);
        }
    }
}
