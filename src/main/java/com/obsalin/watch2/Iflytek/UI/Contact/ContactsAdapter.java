/*
 * Shows the current contact list as RecyclerView rows, with name, phone plus short number, and the
 * labels of the contact's type flags. Row count and row content both come from the ContactManager
 * held by AppManager at the moment they are asked for. getContacts() and getContactAt() must
 * therefore describe the same list in the same order. Taps and long presses go to the two
 * listeners given to the constructor, with the row's position at the time of the touch.
 */
package com.obsalin.watch2.Iflytek.UI.Contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Contact.Contact;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemLongClickListener;

/**
 * The rows of ContactManager's working list, read afresh on every bind, so edits and a rebuilt
 * list show after notifyDataSetChanged.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactHolder> {
    /**
     * Used for inflating rows and for reading the label strings in typeLabels.
     */
    private final Context context;
    /**
     * Both listeners are called without a null check, so both must be non-null.
     */
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;

    public ContactsAdapter(Context context, OnItemClickListener clickListener,
                           OnItemLongClickListener longClickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false takes the row's layout params from parent without attaching
        // it; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.contacts_item, parent, false);
        return new ContactHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactHolder holder, int position) {
        // The position indexes ContactManager's current list, so it is only valid while
        // getItemCount() reflects that same list.
        Contact contact = AppManager.getInstance().getContactManager().getContactAt(position);
        holder.nameText.setText(contact.getName());
        // The two numbers are joined with one space, e.g. phone 123 and short number 6 show "123
        // 6".
        holder.phoneText.setText(contact.getPhone() + " " + contact.getShortNum());
        holder.typeText.setText(typeLabels(contact));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition() is read at click time rather than the bound position, so a
                // row that moved since binding still reports where it is now; during a pending
                // removal it is RecyclerView.NO_POSITION (-1).
                clickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's return value tells RecyclerView whether the long press was
                // consumed.
                return longClickListener.onItemLongClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is read live, so after the manager's list changes, notifyDataSetChanged is
        // enough to show the new count.
        return AppManager.getInstance().getContactManager().getContacts().size();
    }

    /**
     * The labels of the set flags, e.g. one and three give "紧急联系人、亲情号码".
     */
    private String typeLabels(Contact contact) {
        StringBuilder labels = new StringBuilder();
        if (contact.isTypeOne()) {
            labels.append(context.getString(R.string.contacts_type_one));
        }
        if (contact.isTypeTwo()) {
            // The separator is added only when a label already precedes, so the result never
            // starts with "、"; with no flag set the result is the empty string.
            labels.append(labels.length() > 0 ? "、" : "").append(context.getString(R.string.contacts_type_two));
        }
        if (contact.isTypeThree()) {
            labels.append(labels.length() > 0 ? "、" : "").append(context.getString(R.string.contacts_type_three));
        }
        return labels.toString();
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView phoneText;
        final TextView typeText;

        /**
         * The three views are looked up once per holder and reused on every rebind.
         */
        ContactHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_contact_name);
            phoneText = (TextView) itemView.findViewById(R.id.tv_contact_phone);
            typeText = (TextView) itemView.findViewById(R.id.tv_contact_type);
        }
    }
}
