/*
 * Shows a title-less dialog with one row per given phone item, each row showing the item's title
 * and number. A tap closes the dialog and passes that row's number to MainActivity.callPhone. The
 * adapter and the click listener both read the dialog's own items list, so a position reported by
 * a row indexes straight into it. The adapter is never notified of changes, so the list should
 * stay as it is while the dialog is shown.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.PhoneItem;

import java.util.List;

/**
 * Picks one of the watch's numbers (its number, family short number, second number) to call.
 * The call goes through MainActivity, which asks for the call permission when needed.
 */
public class PhoneSelectDialog extends Dialog {
    private final Activity activity;
    private final List<PhoneItem> items;

    public PhoneSelectDialog(Activity activity, List<PhoneItem> items) {
        super(activity);
        this.activity = activity;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set; Android throws if this runs
        // after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_select_dialog);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_phone_select);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        list.setAdapter(new PhoneAdapter(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The dialog is dismissed before the activity type is checked. If the host is not
                // a MainActivity, a tap only closes the dialog and no call is made.
                dismiss();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).callPhone(items.get(position).getContent());
                }
            }
        }));
    }

    /**
     * Binds rows straight from the dialog's items list, so the row count always equals
     * items.size() and row n shows items.get(n).
     */
    private class PhoneAdapter extends RecyclerView.Adapter<PhoneHolder> {
        private final OnItemClickListener listener;

        PhoneAdapter(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public PhoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhoneHolder(LayoutInflater.from(getContext()).inflate(R.layout.phone_select_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final PhoneHolder holder, int position) {
            holder.title.setText(items.get(position).getTitle());
            holder.number.setText(items.get(position).getContent());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not captured at bind time. A
                    // recycled holder therefore reports the row it shows now.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Static, so it holds only the two text views of its row and no link to the dialog.
     */
    private static class PhoneHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView number;

        PhoneHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_phone_title);
            number = (TextView) itemView.findViewById(R.id.tv_phone_number);
        }
    }
}
