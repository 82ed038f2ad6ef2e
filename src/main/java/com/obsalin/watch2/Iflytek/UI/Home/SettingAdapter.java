/*
 * Turns a list of SettingItem rows into a settings list for a RecyclerView that mixes several row
 * layouts. Each item's view type picks a layout and holder in onCreateViewHolder: 0 is a header, 1
 * a round avatar row, 3 a button, 4 a spacer, and any other value the standard icon row.
 * onBindViewHolder then copies the item's text, image, red-dot flag and click listener into
 * whichever holder it is given. The adapter keeps the caller's list reference, so edits to that
 * list appear once the caller calls a notify method.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * This is the caller's own list. A null list gives a count of zero, so RecyclerView then never
     * asks for a type or a bind.
     */
    private List<SettingItem> items;

    public SettingAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView passes this value back to onCreateViewHolder, so the numbers given to
        // SettingItem.setViewType must match that switch. Holders are only reused among rows of
        // the same type.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch writes every field of its holder, empty text included, because a recycled
        // holder still shows the values of the row it last displayed.
        SettingItem item = items.get(position);
        if (holder instanceof TextHolder) {
            TextHolder textHolder = (TextHolder) holder;
            if (textHolder.title != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    textHolder.title.setText(items.get(position).getTitle());
                } else {
                    textHolder.title.setText("");
                }
            }
            // Header rows drop any listener, so tapping them does nothing.
            textHolder.itemView.setOnClickListener(null);
        } else if (holder instanceof AvatarHolder) {
            AvatarHolder avatarHolder = (AvatarHolder) holder;
            if(avatarHolder.avatar != null) {
                if(!TextUtils.isEmpty(item.getImageUrl())) {
                    // A non-empty URL is loaded with the default head image while loading and
                    // face_01 on failure. An empty or null URL shows face_01 directly, so a
                    // recycled avatar never keeps another row's picture.
                    Glide.with(  context ).load(item.getImageUrl()).placeholder(R.drawable.headimage_default).error(R.drawable.face_01).into(avatarHolder.avatar);
                }else {
                    Glide.with(  context ).load(R.drawable.face_01).into(avatarHolder.avatar);
                }
            }
            if (avatarHolder.title != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    avatarHolder.title.setText(items.get(position).getTitle());
                } else {
                    avatarHolder.title.setText("");
                }
            }
            if (avatarHolder.content != null) {
                if (!TextUtils.isEmpty(item.getContent())) {
                    avatarHolder.content.setText(items.get(position).getContent());
                } else {
                    avatarHolder.content.setText("");
                }
            }
            // The listener is set on every bind, replacing the one the recycled row had. A null
            // listener from the item removes it.
            avatarHolder.itemView.setOnClickListener(item.getClickListener());
        } else if (holder instanceof ItemHolder) {
            // icon
            ItemHolder itemHolder = (ItemHolder) holder;
            if (itemHolder.icon != null) {
                // An icon resource of 0 means none is set, and a recycled row's icon is cleared.
                if (item.getIconRes() != 0) {
                    Glide.with(context).load(item.getIconRes()).into(itemHolder.icon);
                } else {
                    Glide.clear(itemHolder.icon);
                    itemHolder.icon.setImageDrawable(null);
                }
            }

            // title
            if (itemHolder.title != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    itemHolder.title.setText(items.get(position).getTitle());
                } else {
                    itemHolder.title.setText("");
                }
            }

            // content
            if (itemHolder.content != null) {
                if (!TextUtils.isEmpty(item.getContent())) {
                    itemHolder.content.setText(items.get(position).getContent());
                } else {
                    itemHolder.content.setText("");
                }
            }

            // red dot
            if (item.isRedDotVisible()) {
                itemHolder.redDot.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the dot's space, so the row layout is the same
                // with or without the dot.
                itemHolder.redDot.setVisibility(View.INVISIBLE);
            }
            itemHolder.itemView.setOnClickListener(item.getClickListener());
        } else if (holder instanceof ButtonHolder) {
            ButtonHolder buttonHolder = (ButtonHolder) holder;
            if (buttonHolder.button != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    buttonHolder.button.setText(item.getTitle());
                } else {
                    buttonHolder.button.setText("");
                }
                // The button, not the whole row, takes the item's listener.
                buttonHolder.button.setOnClickListener(item.getClickListener());
                // A background resource of 0 means none is set. The button then gets back the
                // drawable captured when its layout was inflated, undoing a custom background left
                // by a recycled row.
                if (item.getBackgroundRes() != 0) {
                    buttonHolder.button.setBackgroundResource(item.getBackgroundRes());
                } else {
                    buttonHolder.button.setBackground(buttonHolder.layoutBackground);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 2, the SettingItem default, falls to the default branch along with any unknown
        // value. Each layout is inflated with attachToRoot false because RecyclerView attaches the
        // row view itself.
        switch (viewType) {
            case 0:
                holder = new TextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_header, parent, false));
                break;
            case 1:
                holder = new AvatarHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_round_image_item, parent, false));
                break;
            case 3:
                holder = new ButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_button, parent, false));
                break;
            case 4:
                holder = new SpaceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_space, parent, false));
                break;
            default:
                holder = new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false));
                break;
        }
        return holder;
    }

    class ButtonHolder extends RecyclerView.ViewHolder {
        Button button;
        /**
         * Read once at inflation so that bind can restore the layout's own background on rows
         * without a custom one.
         */
        Drawable layoutBackground;

        public ButtonHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.btn_item_operate);
            layoutBackground = button.getBackground();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView content;
        ImageView redDot;

        public ItemHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.iv_item_icon);
            this.title = (TextView) itemView.findViewById(R.id.tv_item_title);
            this.content = (TextView) itemView.findViewById(R.id.tv_item_content);
            this.redDot = (ImageView) itemView.findViewById(R.id.iv_red_dot);
        }
    }

    class AvatarHolder extends RecyclerView.ViewHolder{
        RoundImageView avatar;
        TextView title;
        TextView content;
        public AvatarHolder(View itemView) {
            super(itemView);
            this.avatar = (RoundImageView) itemView.findViewById(R.id.iv_item_icon);
            this.title = (TextView) itemView.findViewById(R.id.tv_item_title);
            this.content = (TextView) itemView.findViewById(R.id.tv_item_content);

        }
    }

    class TextHolder extends RecyclerView.ViewHolder {
        TextView title;

        public TextHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.tv_item_title);
        }
    }

    class SpaceHolder extends RecyclerView.ViewHolder {
        Space spacer;

        public SpaceHolder(View itemView) {
            super(itemView);
            this.spacer = (Space) itemView.findViewById(R.id.setting_space);
            // The spacer's height is replaced by the size_10 dimension. getDimension returns
            // pixels as a float and the cast drops the fraction, so 10.5 would become 10.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) spacer.getLayoutParams();
            params.height = (int)itemView.getResources().getDimension(R.dimen.size_10);
            spacer.setLayoutParams(params);
        }
    }
}
