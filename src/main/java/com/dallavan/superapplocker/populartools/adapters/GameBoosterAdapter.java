/*
 * Shows the games followed by one extra tile, which is an add button, or a cancel button while in
 * edit mode. Long-pressing a game tile toggles the shared editMode flag, which shows a close icon
 * on every game tile. Tapping the extra tile while editing leaves edit mode; otherwise the tap is
 * passed to the listener as an add request. Close-icon taps go to the listener, throttled by
 * isClickTooFast through lastClickTime. Every change to editMode calls notifyDataSetChanged, so
 * all tiles rebind with the new state.
 */
package com.dallavan.superapplocker.populartools.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.notify.AppInfo;

import java.util.List;

public class GameBoosterAdapter extends RecyclerView.Adapter<GameBoosterAdapter.GameBoosterViewHolder> {

    /**
     * Minimum gap between two accepted close-icon taps, measured with SystemClock.elapsedRealtime.
     */
    private static final long CLICK_INTERVAL_MS = 800;
    public static final int MAX_GAME_COUNT = 10;
    private GameBoosterListener listener;
    /**
     * One flag for all rows: when true, game tiles show their close icon and the extra tile
     * becomes cancel.
     */
    private boolean editMode = false;
    /**
     * elapsedRealtime of the last accepted close tap. It starts at 0, so the first tap passes.
     */
    private long lastClickTime = 0;
    private Context context;
    private List<AppInfo> games;
    private GameBoosterListener pendingListener;

    class GameBoosterViewHolder extends RecyclerView.ViewHolder {
        private ImageView gameIcon;
        private TextView name;
        private ImageView closeIcon;

        GameBoosterViewHolder(View view) {
            super(view);
            gameIcon = view.findViewById(R.id.ic_game);
            name = view.findViewById(R.id.txt_name);
            closeIcon = view.findViewById(R.id.ic_close);
        }
    }


    public GameBoosterAdapter(Context context, List<AppInfo> games) {
        this.context = context;
        this.games = games;
    }

    @NonNull
    @Override
    public GameBoosterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull GameBoosterViewHolder holder, int position) {
        bindItem(holder, position);
    }

    // one extra slot for the add / cancel button
    @Override
    public int getItemCount() {
        // For example, 3 games give 4 rows, and position 3 is the extra tile; with no games there
        // is 1 row.
        return games.size() + 1;
    }

    @NonNull
    public GameBoosterViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_game_booster, parent, false);
        return new GameBoosterViewHolder(view);
    }

    public void bindItem(@NonNull GameBoosterViewHolder holder, final int position) {

        // The close icon is set here for every row, and the extra-tile branches below hide it
        // again, because a recycled holder may still carry VISIBLE from a game row.
        if (editMode) {
            holder.closeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.closeIcon.setVisibility(View.GONE);
        }

        // With no games, the only row is the add tile, and it ignores editMode.
        if (games.size() == 0) {
            holder.closeIcon.setVisibility(View.GONE);
            holder.gameIcon.setImageResource(R.drawable.btn_add_game);
            holder.name.setText(context.getString(R.string.add_game));

        } else if (position == games.size()) {
            holder.closeIcon.setVisibility(View.GONE);
            if (editMode) {
                holder.name.setText(context.getString(R.string.cancel));
                holder.gameIcon.setImageResource(R.drawable.btn_cancel_game_booster);
            } else {
                holder.gameIcon.setImageResource(R.drawable.btn_add_game);
                holder.name.setText(context.getString(R.string.add_game));
            }
        } else {
            // Any position below games.size() is a game tile.
            holder.gameIcon.setImageDrawable(games.get(position).getIcon());
            holder.name.setText(games.get(position).getLabel());
        }

        // The handler uses the position captured at bind time. Taps on game tiles do nothing, and
        // only the extra tile reacts.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    //if click add game
                    if (position == games.size()) {
                        //if edit mode, click to cancel edit
                        if (editMode) {
                            editMode = false;
                            notifyDataSetChanged();
                        } else {
                            // Outside edit mode, the extra tile is reported as an add request
                            // along with the tapped view.
                            listener.onItemClick(position, v);
                        }
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // The listener hears about every long press, including one on the extra tile,
                    // before edit mode is toggled.
                    listener.onItemLongClick(position);
                }
                //if games is not empty, and if click not add game, edit mode
                if (games.size() != 0 && position != games.size()) {
                    // A second long press on a game tile turns edit mode off again.
                    editMode = !editMode;
                    notifyDataSetChanged();
                }
                return true;
            }
        });

        holder.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that isClickTooFast rejects is dropped without reaching the listener.
                if (!isClickTooFast() && listener != null) {
                    listener.onCloseClick(position, holder.itemView);
                }
            }
        });
    }

    /**
     * Returns true if less than 800 ms have passed since the last accepted tap; otherwise it
     * stores the current time and returns false, so only accepted taps restart the window. For
     * example, taps at 1000, 1500 and 1900 ms: 1000 is accepted, 1500 is dropped (500 < 800), and
     * 1900 is accepted (900 since 1000).
     */
    private boolean isClickTooFast() {
        if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * onItemClick fires only for the add tile. onCloseClick receives the row's itemView, not the
     * close icon.
     */
    public interface GameBoosterListener {
        void onItemLongClick(int position);

        void onItemClick(int position, View v);

        void onCloseClick(int position, View v);
    }

    /**
     * With a null listener, no callbacks fire and the cancel tile no longer leaves edit mode,
     * because its handler checks the listener first; long presses still toggle edit mode.
     */
    public void setListener(GameBoosterListener listener) {
        this.listener = listener;
    }
}
