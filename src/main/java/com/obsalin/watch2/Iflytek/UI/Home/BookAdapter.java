/*
 * Binds a list of BookInfo to rows built from learn_book_item. Each row shows the book's number
 * formatted into learn_book_number, plus its publisher. Clicks are reported to an optional
 * listener with the row's adapter position.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.Study.BookInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.List;

/**
 * Lists the study books of LearnActivity, one row per book with its publisher and number. The
 * list is held by reference; a null list shows no rows.
 */
public class BookAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * May be null, in which case getItemCount reports 0 and no row is bound.
     */
    private List<BookInfo> books;
    private OnItemClickListener listener;

    public BookAdapter(Context context, List<BookInfo> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * The adapter is not notified here; the caller must call notifyDataSetChanged afterwards for
     * the new list to show.
     */
    public void setBooks(List<BookInfo> books) {
        this.books = books;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // May be set or replaced at any time, because onClick reads the field when the click
        // happens.
        this.listener = listener;
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        TextView bookText;
        TextView publishText;

        public BookViewHolder(View itemView) {
            super(itemView);
            bookText = (TextView) itemView.findViewById(R.id.tv_book);
            publishText = (TextView) itemView.findViewById(R.id.tv_book_publish);
        }
    }

    @Override
    public int getItemCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.learn_book_item, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BookViewHolder bookHolder = (BookViewHolder) holder;
        // Only called for positions below getItemCount, so books is non-null here.
        BookInfo book = books.get(position);
        // The book number is passed as the format argument of learn_book_number.
        bookHolder.bookText.setText(context.getString(R.string.learn_book_number, book.getBook()));
        bookHolder.publishText.setText(book.getPublish());
        bookHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps are ignored.
                if (listener != null) {
                    // getAdapterPosition() gives the row's current position at click time, not the
                    // one it was bound at.
                    listener.onItemClick(v, bookHolder.getAdapterPosition());
                }
            }
        });
    }
}
