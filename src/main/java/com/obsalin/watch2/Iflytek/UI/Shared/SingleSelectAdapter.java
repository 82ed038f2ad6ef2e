/*
 * Backs a RecyclerView list of titles where at most one row is checked. The row whose position
 * equals selectedPosition shows a checked box. A click moves the selection and rebinds both the
 * old and the new row. Rows use select_item unless layoutResId holds another layout.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;

import java.util.List;

public class SingleSelectAdapter extends RecyclerView.Adapter {
    private Context context;

    private List<String> titles;
    /**
     * A value that matches no row leaves every row unchecked.
     */
    private int selectedPosition;

    /**
     * -1 means the default select_item layout is inflated.
     */
    private int layoutResId = -1;

    public SingleSelectAdapter(Context context, List<String> titles, int selectedPosition){
        this.context = context;
        this.titles = titles;
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    /**
     * Any layout used must contain tv_item_title and cb_item, because the view holder looks both
     * up.
     */
    public SingleSelectViewHolder createItemViewHolder(ViewGroup parent, int type){
        if (layoutResId != -1){
            View view = LayoutInflater.from(this.context)
                    .inflate(layoutResId, parent, false);
            return new SingleSelectViewHolder(view);
        }else{
            View view = LayoutInflater.from(this.context)
                    .inflate(R.layout.select_item, parent, false);
            return new SingleSelectViewHolder(view);
        }
    }

    /**
     * This does not notify the adapter, so the caller must refresh the affected rows to update the
     * checkboxes.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void bindItem(SingleSelectViewHolder holder, int pos){
        holder.titleView.setText(titles.get(pos));
        holder.checkBox.setChecked(pos == selectedPosition);
    }

    @Override
    public int getItemCount() {
        // A null titles list counts as empty, so no rows are bound.
        return titles != null ? titles.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        this.bindItem((SingleSelectViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
        return this.createItemViewHolder(parent, type);
    }

    public class SingleSelectViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        CheckBox checkBox;

        public SingleSelectViewHolder(View view){
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getAdapterPosition();
                    // Clicks on unbound holders are ignored. Clicking the row already selected
                    // changes nothing, so a tap cannot clear the selection.
                    if (index < 0 || index >= SingleSelectAdapter.this.getItemCount() ||
                            index == selectedPosition){
                        return;
                    }

                    int oldPosition = selectedPosition;
                    selectedPosition = index;

                    // Both rows are rebound. For example, moving from 2 to 5 unchecks row 2 and
                    // checks row 5.
                    SingleSelectAdapter.this.notifyItemChanged(oldPosition);
                    SingleSelectAdapter.this.notifyItemChanged(selectedPosition);
                }
            });

            this.titleView = (TextView) view.findViewById(R.id.tv_item_title);
            this.checkBox = (CheckBox) view.findViewById(R.id.cb_item);
            // Uses the single-choice checkbox look, while the multi-select list uses its own
            // selector.
            this.checkBox.setButtonDrawable(R.drawable.selector_check_box_single);
        }
    }
}
