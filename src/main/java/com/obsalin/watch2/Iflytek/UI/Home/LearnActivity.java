/*
 * Shows the study book list. onCreate builds the list, subscribes to the study model's bookSubject
 * so that each emission reloads the books from the model into the adapter, and then starts a fetch
 * whose state changes show and hide a loading dialog. The subscription is stored under this
 * activity's toString key and removed with that key in onDestroy. Tapping a row opens
 * StudyProgressActivity with that book's getBook value as an extra.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Study.BookInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Study.StudyProgressActivity;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class LearnActivity extends BaseActivity {
    private RecyclerView bookList;
    private BookAdapter adapter;
    /**
     * Holds the same list that was last given to the adapter, so the click handler's position
     * indexes the rows actually shown.
     */
    private List<BookInfo> books;

    private LoadingDialog loadingDialog;

    /**
     * Takes the model's current list, gives it to the adapter and redraws every row, since no
     * finer change information is available.
     */
    private void refreshBooks() {
        books = AppManager.getInstance().getStudyModel().getBooks();
        adapter.setBooks(books);
        adapter.notifyDataSetChanged();
    }

    private void observeBookRequest() {
        // The request is final so the callback can read its state as it changes.
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is stored so the later dismiss acts on the same instance
                    // that was shown.
                    loadingDialog = LoadingDialogs.showLoading(LearnActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                }
            }
        });
        // The callback is attached before fetchBooks so that state changes made during the call
        // can reach it.
        AppManager.getInstance().getStudyModel().fetchBooks(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_activity);

        setToolbarTitle(R.string.learn);

        bookList = (RecyclerView) findViewById(R.id.rv_books);
        if (bookList != null) {
            bookList.setLayoutManager(new LinearLayoutManager(this));
            bookList.setHasFixedSize(true);
            bookList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
            // books is still unset here, so the adapter starts without data until refreshBooks
            // supplies the list.
            adapter = new BookAdapter(this, books);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(LearnActivity.this, StudyProgressActivity.class);
                    intent.putExtra("INTENT_KEY_STUDY_BOOK", books.get(position).getBook());
                    startActivity(intent);
                }
            });
            bookList.setAdapter(adapter);
        }

        // The emitted Integer is ignored; any emission triggers a full reload of the books.
        Subscription subscribe = AppManager.getInstance().getStudyModel().bookSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshBooks();
            }
        });
        // The key must match the one used in onDestroy, which is why both places use toString().
        SubscriptionManager.add(toString(), subscribe);

        // The subscription is made first so that books published through bookSubject by this fetch
        // are picked up.
        observeBookRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops every subscription under this activity's key, so a destroyed activity no longer
        // reloads its adapter.
        SubscriptionManager.removeAll(toString());
    }
}
