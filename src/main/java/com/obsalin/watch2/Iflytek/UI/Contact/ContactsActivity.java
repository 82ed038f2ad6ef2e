/*
 * Lets the user edit the current watch's contact list on screen and write it to the server in one
 * save. On start, the manager's maximum count is refreshed, its working list is cleared, and the
 * contacts are fetched; a successful fetch clears the list again so the adapter shows the new
 * data. onClickAdd checks canAddContact before opening the dialog, and applyEdit checks each
 * per-type limit before changing a contact. On save, the whole list goes to the server, and a
 * failure that carries a "limit" extra shows that number.
 */
package com.obsalin.watch2.Iflytek.UI.Contact;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Contact.Contact;
import com.obsalin.watch2.Iflytek.Model.Contact.ContactManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemLongClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

/**
 * The current watch's contacts (the "contacts" home function). Rows are added, edited and deleted
 * in ContactManager's working list and sent together by the save button; a row tap edits, a long
 * press deletes.
 */
public class ContactsActivity extends BaseActivity {
    private ContactManager contactManager;
    private ContactsAdapter adapter;
    /**
     * Shared by fetch and save: showLoading receives the previous dialog, and onDestroy dismisses
     * it if the screen closes mid-request.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_activity);
        setToolbarTitle(R.string.contacts_title);
        contactManager = AppManager.getInstance().getContactManager();
        contactManager.refreshMaxContactNum(this);
        // Edits left from an earlier visit are dropped; the list is rebuilt from the cache.
        contactManager.setContacts(null);

        // A tap opens the edit dialog for that row; a long press asks before deleting it and
        // returns true to mark the press as handled.
        adapter = new ContactsAdapter(this, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showEditDialog(position);
            }
        }, new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                confirmDelete(position);
                return true;
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        requestContacts();
    }

    @Override
    protected void onDestroy() {
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    public void onClickAdd(View v) {
        // Checked before the dialog opens, so a full list never shows an empty form.
        if (!contactManager.canAddContact()) {
            Toast.makeText(this, R.string.contacts_full, Toast.LENGTH_SHORT).show();
            return;
        }
        // Position -1 asks showEditDialog for a new contact.
        showEditDialog(-1);
    }

    public void onClickSave(View v) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ContactsActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        adapter.notifyDataSetChanged();
                        Toast.makeText(ContactsActivity.this, R.string.contacts_save_success, Toast.LENGTH_SHORT).show();
                    } else if (request.extras.get("limit") != null) {
                        // 32201, 32203, 32204 and 32205 carry the number the server allows
                        Toast.makeText(ContactsActivity.this,
                                getString(R.string.contacts_limit, request.extras.get("limit")), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(ContactsActivity.this, R.string.contacts_save_fail, request.resultCode);
                    }
                }
            }
        });
        contactManager.saveContacts(request);
    }

    private void requestContacts() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ContactsActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The working list is cleared again after a successful fetch, so the rows
                        // are rebuilt from what was just loaded.
                        contactManager.setContacts(null);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(ContactsActivity.this, R.string.contacts_get_fail, request.resultCode);
                    }
                }
            }
        });
        contactManager.fetchContacts(request);
    }

    /**
     * position -1 adds a new contact (getContactAt gives a fresh one); any other edits that row.
     */
    private void showEditDialog(final int position) {
        // Taken before the dialog opens; for position -1 it is a new contact that is not yet in
        // the list.
        final Contact contact = contactManager.getContactAt(position);
        View view = LayoutInflater.from(this).inflate(R.layout.contacts_edit_dialog, null);
        final EditText nameText = (EditText) view.findViewById(R.id.et_contact_name);
        final EditText phoneText = (EditText) view.findViewById(R.id.et_contact_phone);
        final EditText shortNumText = (EditText) view.findViewById(R.id.et_contact_short_num);
        final CheckBox typeOneBox = (CheckBox) view.findViewById(R.id.cb_contact_type_one);
        final CheckBox typeTwoBox = (CheckBox) view.findViewById(R.id.cb_contact_type_two);
        final CheckBox typeThreeBox = (CheckBox) view.findViewById(R.id.cb_contact_type_three);
        nameText.setText(contact.getName());
        phoneText.setText(contact.getPhone());
        shortNumText.setText(contact.getShortNum());
        typeOneBox.setChecked(contact.isTypeOne());
        typeTwoBox.setChecked(contact.isTypeTwo());
        typeThreeBox.setChecked(contact.isTypeThree());

        new AlertDialogBuilder(this)
                .setTitle(R.string.contacts_edit_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // All three texts are trimmed; empty strings are passed on unchanged.
                        applyEdit(position, contact, nameText.getText().toString().trim(),
                                phoneText.getText().toString().trim(), shortNumText.getText().toString().trim(),
                                typeOneBox.isChecked(), typeTwoBox.isChecked(), typeThreeBox.isChecked());
                    }
                })
                .show();
    }

    /**
     * A flag that the row did not carry in the list yet is refused when its limit is reached. A
     * new contact is not in the list, so each of its flags counts as new.
     */
    private void applyEdit(int position, Contact contact, String name, String phone, String shortNum,
                           boolean typeOne, boolean typeTwo, boolean typeThree) {
        // Any negative position, not only -1, counts as a new contact.
        boolean inList = position >= 0;
        int fullType = 0;
        // Example: a row that already has type one with that limit reached, and type one still
        // ticked, passes the check; a new contact with type one ticked is refused. Only the first
        // full type, in the order one, two, three, is named.
        if (typeOne && !(inList && contact.isTypeOne()) && contactManager.isTypeOneLimitReached()) {
            fullType = R.string.contacts_type_one;
        } else if (typeTwo && !(inList && contact.isTypeTwo()) && contactManager.isTypeTwoLimitReached()) {
            fullType = R.string.contacts_type_two;
        } else if (typeThree && !(inList && contact.isTypeThree()) && contactManager.isTypeThreeLimitReached()) {
            fullType = R.string.contacts_type_three;
        }
        // A refused edit returns before any field is set, so the contact stays as it was; the
        // dialog is already closed, so the entered values are lost.
        if (fullType != 0) {
            Toast.makeText(this, getString(R.string.contacts_type_full, getString(fullType)), Toast.LENGTH_SHORT).show();
            return;
        }
        contact.setName(name);
        contact.setPhone(phone);
        contact.setShortNum(shortNum);
        contact.setTypeOne(typeOne);
        contact.setTypeTwo(typeTwo);
        contact.setTypeThree(typeThree);
        if (!inList) {
            // A new contact joins the end of the working list only after every limit check has
            // passed.
            contactManager.getContacts().add(contact);
        }
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(final int position) {
        new AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.contacts_delete_confirm)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The row is removed by the position captured at the long press, and only
                        // from the working list until the next save.
                        contactManager.getContacts().remove(position);
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }
}
