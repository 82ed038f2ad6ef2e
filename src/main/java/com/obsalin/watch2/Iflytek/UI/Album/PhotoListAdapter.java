/*
 * Feeds an album RecyclerView a flat list, built by setPhotos, that mixes month headers (Calendar
 * items, view type 1000) with photos (PhotoInfo, type 1001). The selection is a set of photo ids
 * held here. selectAll, setSelectMode and each click in select mode change it and tell the owning
 * AlbumDetailActivity through onSelectionChanged. Outside select mode a click opens the preview
 * for that photo. Thumbnails come from the album model's local cache or are downloaded on a worker
 * thread, and each holder remembers its photo so a late download skips a reused view.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header Calendar objects and PhotoInfo objects in display order; an index here is an adapter
     * position.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private Set<Long> selectedIds = new HashSet<Long>();
    /**
     * Ids left out of every later setPhotos call, whatever list it is given.
     */
    private Set<Long> pendingDeletedIds = new HashSet<Long>();
    private boolean selectMode = false;
    private AlbumDetailActivity albumActivity;

    public PhotoListAdapter(AlbumDetailActivity activity){
        albumActivity = activity;
    }

    public void selectAll() {
        // Cleared first so the set holds exactly the ids of the photos now listed; header items
        // are skipped.
        selectedIds.clear();
        for (Object item : items) {
            if (item instanceof PhotoInfo) {
                PhotoInfo photo = (PhotoInfo)item;
                selectedIds.add(photo.getId());
            }
        }
        albumActivity.onSelectionChanged();
    }
    public void setPhotos(ArrayList<PhotoInfo> photos){
        // Rebuilds items without raising any change notice itself.
        items.clear();
        Calendar last = Calendar.getInstance();
        // Starts far in the past so the first kept photo gets a header unless it dates from
        // January 1900.
        last.set(1900, Calendar.JANUARY, 1);

        // a month header goes before the first photo of each year and month; photos deleted
        // through setDeletedIds stay out
        for (PhotoInfo photo : photos){
            if (pendingDeletedIds.contains(photo.getId()))
                continue;
            Calendar current = Calendar.getInstance();
            current.setTime(photo.getCreateTime());

            // Compares only year and month with the previous kept photo. March, March, April gives
            // header, photo, photo, header, photo, while an unsorted list can repeat a month's
            // header.
            if (current.get(Calendar.YEAR) != last.get(Calendar.YEAR)
                    || current.get(Calendar.MONTH) != last.get(Calendar.MONTH)){
                items.add(current);
                last = current;
            }
            items.add(photo);
        }
    }
    public void setDeletedIds(Set<Long> deletedPhotoIds){
        // Ids that are currently selected are taken back out of the pending set before the new ids
        // go in. An id that is both selected and in deletedPhotoIds still ends up pending.
        for (long id : selectedIds) {
            if (pendingDeletedIds.contains(id))
                pendingDeletedIds.remove(id);
        }
        pendingDeletedIds.addAll(deletedPhotoIds);
    }
    public void setSelectMode(boolean mode){
        // Entering or leaving select mode starts from an empty selection either way.
        selectMode = mode;
        selectedIds.clear();
        albumActivity.onSelectionChanged();
    }
    public Set<Long> getSelectedIds() {
        // Returns the live set rather than a copy, so changes made through it act on the adapter's
        // selection.
        return selectedIds;
    }
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Anything that is not a PhotoInfo is a header. GridSpacingItemDecoration tests the same
        // two numbers.
        return items.get(position) instanceof PhotoInfo
                ? 1001
                : 1000;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Context context = holder.itemView.getContext();
        if (holder instanceof HeaderViewHolder){
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            Calendar current = (Calendar)items.get(position);
            String dateString = String.format(
                    context.getString(R.string.date_format),
                    current.get(Calendar.YEAR),
                    current.get(Calendar.MONTH) + 1);
            headerHolder.titleView.setText(dateString);
        }else if (holder instanceof PhotoViewHolder){
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            final PhotoInfo photo = (PhotoInfo)items.get(position);

            // Click listeners are replaced on every bind because the mode can change between two
            // binds of the same holder.
            if (selectMode){
                photoHolder.selectIcon.setVisibility(View.VISIBLE);
                photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the id and tells the activity. The check icon changes only when
                        // this item is bound again.
                        if (selectedIds.contains(photo.getId()))
                            selectedIds.remove(photo.getId());
                        else
                            selectedIds.add(photo.getId());

                        albumActivity.onSelectionChanged();
                    }
                });
                if (selectedIds.contains(photo.getId()))
                    photoHolder.selectIcon.setImageResource(R.drawable.album_select);
                else
                    photoHolder.selectIcon.setImageResource(R.drawable.album_not_select);
            }else{
                photoHolder.selectIcon.setVisibility(View.GONE);
                photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        albumActivity.showPhotoPreview(photo.getId());
                    }
                });
            }

            // Cancels any Glide load still aimed at this recycled view before a new one starts.
            Glide.clear(photoHolder.photoImage);
            // Set before the download starts, because the UI-thread check below compares against
            // it.
            photoHolder.shownPhoto = photo;

            // Uses the same cache, keyed by watch and photo id, as the preview screen. On a miss,
            // the placeholder shows while a worker thread downloads and caches the file, falling
            // back to the remote URL; it is shown only if the holder was not rebound meanwhile.
            String cachePath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(albumActivity.getWatchInfo().getId(),String.valueOf(photo.getId()));
            if (!TextUtils.isEmpty(cachePath)){
                Glide.with(context).load(cachePath).placeholder(R.drawable.chat_msg_placeholder).centerCrop().into(photoHolder.photoImage);
            }else{
                photoHolder.photoImage.setImageResource(R.drawable.chat_msg_placeholder);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File file = AppManager.getInstance().getAlbumModel().downloadImageFile(context, photo.getDownloadFileUrl());
                        // post brings the cache copy and the Glide call back onto the UI thread.
                        photoHolder.photoImage.post(new Runnable() {
                            @Override
                            public void run() {
                                String path = photo.getDownloadFileUrl();
                                if(file != null && file.exists()){
                                    AppManager.getInstance().getAlbumModel().copyPhotoToAlbum(context,albumActivity.getWatchInfo().getId(),String.valueOf(photo.getId()),file);
                                    path = file.getPath();
                                }
                                if (photoHolder.shownPhoto == photo)
                                    Glide.with(context).load(path).placeholder(R.drawable.chat_msg_placeholder).centerCrop().into(photoHolder.photoImage);
                            }
                        });
                    }
                }).start();
            }
        }

        // Runs on every bind, so the activity's selection flag follows the set as items are bound.
        if (selectedIds.size() > 0)
            albumActivity.setHasSelection(true);
        else
            albumActivity.setHasSelection(false);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1001 gets a header holder.
        return viewType != 1001
                ? new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_album_head, parent, false))
                : new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_album_preview, parent, false));
    }
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.tv_title);
            // Makes the header span every column. The cast assumes the RecyclerView's layout
            // manager is a StaggeredGridLayoutManager, whose layout params the inflated view
            // carries.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)itemView.getLayoutParams();
            params.setFullSpan(true);
            itemView.setLayoutParams(params);
        }
    }
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView photoImage;
        private ImageView selectIcon;
        private PhotoInfo shownPhoto;
        private PhotoViewHolder(View itemView) {
            super(itemView);
            photoImage = (RoundImageView)itemView.findViewById(R.id.riv_preview);
            selectIcon = (ImageView)itemView.findViewById(R.id.iv_select);
            photoImage.setBorderRadius(5);
        }
    }

}
