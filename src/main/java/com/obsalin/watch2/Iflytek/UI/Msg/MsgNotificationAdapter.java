/*
 * Fills a RecyclerView with two kinds of message rows: bind requests (BindRequestInfo) and
 * ordinary notifications (MsgInfo). getItemViewType picks the row type for each item,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in. The click,
 * long-click and pass/refuse/operate listeners are read once, when each view holder is built. They
 * must therefore be set before the list first creates rows, and a listener set later never reaches
 * rows that already exist. viewMode switches request rows between two ways of showing the arrow,
 * state text, operate button and red dot. Clicks report the holder's current adapter position to
 * the listener and leave the action to the caller.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemActionListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemLongClickListener;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.util.List;

public class MsgNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder maps TYPE_REQUEST to the
     * request layout and every other value to the normal layout.
     */
    private static final int TYPE_REQUEST = 0;
    private static final int TYPE_NORMAL = 1;

    /**
     * A row is drawn selected only when its position equals this value, and -1 matches no adapter
     * position.
     */
    private int selectedPosition = -1;
    private Context context;
    /**
     * Must hold only BindRequestInfo and MsgInfo objects, because anything that isn't a
     * BindRequestInfo is cast to MsgInfo in onBindViewHolder. May be null, which getItemCount
     * treats as an empty list.
     */
    private List<Object> items;
    /**
     * With 0, request rows get the arrow layout and a red dot taken from the model's global unread
     * flag. Any other value gives them state text or an operate button, plus a per-request red
     * dot.
     */
    private int viewMode;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnItemActionListener passListener;
    private OnItemActionListener refuseListener;
    private OnItemActionListener operateListener;

    /**
     * The list is stored as given, so changes the caller makes to it appear once the adapter is
     * notified.
     */
    public MsgNotificationAdapter(Context context, List<Object> items, int viewMode) {
        this.context = context;
        this.items = items;
        this.viewMode = viewMode;
    }

    public void setPassListener(OnItemActionListener passListener) {
        this.passListener = passListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only swaps the reference and does not tell RecyclerView, so the caller has to call a notify
     * method afterwards or the row count and contents go stale.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    public void setRefuseListener(OnItemActionListener refuseListener) {
        this.refuseListener = refuseListener;
    }

    public void setOperateListener(OnItemActionListener operateListener) {
        this.operateListener = operateListener;
    }

    /**
     * Holder for bind request rows. Any view lookup can yield null if the inflated layout lacks
     * that id, which is why onBindViewHolder null-checks each field.
     */
    class RequestViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView timeView;
        TextView titleView;
        TextView contentView;
        TextView stateView;
        LinearLayout operateLayout;
        Button passButton;
        Button refuseButton;
        Button operateButton;
        ImageView redDot;
        ImageView arrowView;

        public RequestViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_item_icon);
            timeView = (TextView) itemView.findViewById(R.id.tv_item_time);
            titleView = (TextView) itemView.findViewById(R.id.tv_item_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_item_content);
            stateView = (TextView) itemView.findViewById(R.id.tv_item_state);
            operateLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_operate);
            passButton = (Button) itemView.findViewById(R.id.btn_item_operate_pass);
            refuseButton = (Button) itemView.findViewById(R.id.btn_item_operate_refuse);
            operateButton = (Button) itemView.findViewById(R.id.btn_item_operate);
            redDot = (ImageView) itemView.findViewById(R.id.iv_red_dot);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_item_arrow);

            // Listeners are checked here, at construction, not at click time, so a listener set
            // after this holder exists is never attached to it.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so a moved row reports its
                        // current index. While the row is being removed it can be
                        // RecyclerView.NO_POSITION (-1), and the listener must handle that.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            // The pass, refuse and operate buttons each report to their own listener with the same
            // view-and-position pair, so one listener can serve every row.
            if (passListener != null) {
                passButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passListener.onItemAction(v, getAdapterPosition());
                    }
                });
            }

            if (refuseListener != null) {
                refuseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refuseListener.onItemAction(v, getAdapterPosition());
                    }
                });
            }

            if (operateListener != null) {
                operateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        operateListener.onItemAction(v, getAdapterPosition());
                    }
                });
            }

        }
    }

    /**
     * Holder for plain notification rows. It binds only the icon, time, title, content and red
     * dot.
     */
    class NormalViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView timeView;
        TextView titleView;
        TextView contentView;
        ImageView redDot;

        public NormalViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_item_icon);
            timeView = (TextView) itemView.findViewById(R.id.tv_item_time);
            titleView = (TextView) itemView.findViewById(R.id.tv_item_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_item_content);
            redDot = (ImageView) itemView.findViewById(R.id.iv_red_dot);
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
            // The listener's result is returned to the view system, and true consumes the long
            // press so no ordinary click follows it.
            if (itemLongClickListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Decides the row type from the item's class alone. Because getItemCount returns 0 for a null
     * list, this is never asked about a position in a null list.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof BindRequestInfo) {
            return TYPE_REQUEST;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Branches on the holder's class. onCreateViewHolder chose that class from getItemViewType
        // for this same position, so the cast of the item matches the holder.
        if (viewHolder instanceof RequestViewHolder) {
            BindRequestInfo requestInfo = (BindRequestInfo) items.get(position);
            RequestViewHolder viewHolderRequest = (RequestViewHolder) viewHolder;
            if (viewHolderRequest.iconView != null) {
                viewHolderRequest.iconView.setImageResource(R.drawable.msg_notification_request);
            }
            if (viewHolderRequest.timeView != null) {
                // The stored time string is shown as is; the same string is parsed further down to
                // decide the red dot in the non-zero mode.
                viewHolderRequest.timeView.setText(requestInfo.getTime());
            }
            if (viewHolderRequest.contentView != null) {
                String content = String.format(context.getString(R.string.bind_request_relation),
                        requestInfo.getRelation());
                viewHolderRequest.contentView.setText(content);
            }
            // Filled by either branch below and then used as the first argument of the title
            // format, ahead of the watch name.
            String name;
            // 请求发起人是当前用户时显示为“我”，否则显示其昵称
            if (((BindRequestInfo) items.get(position)).getPhone().equals
                    (AppManager.getInstance().getUserModel().getUser().getPhone())) {
                name = context.getString(R.string.me);
                // In mode 0, a request the current user sent shows only the arrow. State and
                // operate button are hidden explicitly so a recycled row does not keep them.
                if (viewMode == 0) {
                    // 是我发起的请求
                    if (viewHolderRequest.arrowView != null) {
                        viewHolderRequest.arrowView.setVisibility(View.VISIBLE);
                    }
                    if (viewHolderRequest.operateButton != null) {
                        viewHolderRequest.operateButton.setVisibility(View.GONE);
                    }
                    if (viewHolderRequest.stateView != null) {
                        viewHolderRequest.stateView.setVisibility(View.GONE);
                    }
                } else {
                    // In the other mode, the user's own request never gets the operate button,
                    // only state text. For example, a passed request shows bind_state_passed_me in
                    // text_color_cell_7.
                    if (viewHolderRequest.arrowView != null) {
                        viewHolderRequest.arrowView.setVisibility(View.GONE);
                    }
                    if (viewHolderRequest.operateButton != null) {
                        viewHolderRequest.operateButton.setVisibility(View.GONE);
                    }
                    if (viewHolderRequest.stateView != null) {
                        viewHolderRequest.stateView.setVisibility(View.VISIBLE);
                    }
                    if (viewHolderRequest.stateView != null) {
                        switch (requestInfo.getBindState()) {
                            case BindRequestInfo.BIND_STATE_UNHANDLED: // 未操作
                                viewHolderRequest.stateView.setText(R.string.bind_state_unhandled_me);
                                viewHolderRequest.stateView.setTextColor(
                                        context.getResources().getColor(R.color.text_color_cell_1));
                                break;
                            case BindRequestInfo.BIND_STATE_PASSED: // 已通过
                                viewHolderRequest.stateView.setText(R.string.bind_state_passed_me);
                                viewHolderRequest.stateView.setTextColor(
                                        context.getResources().getColor(R.color.text_color_cell_7));
                                break;
                            case BindRequestInfo.BIND_STATE_REFUSED: // 已拒绝
                                viewHolderRequest.stateView.setText(R.string.bind_state_refused_me);
                                viewHolderRequest.stateView.setTextColor(
                                        context.getResources().getColor(R.color.text_color_cell_8));
                                break;
                        }
                    }
                }
            } else {
                // A request from someone else shows the requester's user name in the title instead
                // of the "me" string.
                name = requestInfo.getUserName();
                if (viewMode == 0) {
                    if (viewHolderRequest.arrowView != null) {
                        viewHolderRequest.arrowView.setVisibility(View.VISIBLE);
                    }
                    if (viewHolderRequest.operateButton != null) {
                        viewHolderRequest.operateButton.setVisibility(View.GONE);
                    }
                    if (viewHolderRequest.stateView != null) {
                        viewHolderRequest.stateView.setVisibility(View.GONE);
                    }
                } else {
                    if (viewHolderRequest.arrowView != null) {
                        viewHolderRequest.arrowView.setVisibility(View.GONE);
                    }
                    // Worked case for a non-zero viewMode: an unhandled request from another user
                    // shows the operate button and hides the state. A passed or refused one hides
                    // the button and shows bind_state_passed or bind_state_refused, both in
                    // text_color_cell_7.
                    switch (requestInfo.getBindState()) {
                        case BindRequestInfo.BIND_STATE_UNHANDLED: // 未操作
                            if (viewHolderRequest.operateButton != null) {
                                viewHolderRequest.operateButton.setVisibility(View.VISIBLE);
                            }
                            if (viewHolderRequest.stateView != null) {
                                viewHolderRequest.stateView.setVisibility(View.GONE);
                            }
                            break;
                        case BindRequestInfo.BIND_STATE_PASSED: // 已通过
                            if (viewHolderRequest.operateButton != null) {
                                viewHolderRequest.operateButton.setVisibility(View.GONE);
                            }
                            if (viewHolderRequest.stateView != null) {
                                viewHolderRequest.stateView.setVisibility(View.VISIBLE);
                                viewHolderRequest.stateView.setText(R.string.bind_state_passed);
                                viewHolderRequest.stateView.setTextColor(
                                        context.getResources().getColor(R.color.text_color_cell_7));
                            }
                            break;
                        case BindRequestInfo.BIND_STATE_REFUSED: // 已拒绝
                            if (viewHolderRequest.operateButton != null) {
                                viewHolderRequest.operateButton.setVisibility(View.GONE);
                            }
                            if (viewHolderRequest.stateView != null) {
                                viewHolderRequest.stateView.setVisibility(View.VISIBLE);
                                viewHolderRequest.stateView.setText(R.string.bind_state_refused);
                                viewHolderRequest.stateView.setTextColor(
                                        context.getResources().getColor(R.color.text_color_cell_7));
                            }
                            break;
                    }
                }
            }
            // The title format takes two arguments in order: the requester name chosen above and
            // the watch name.
            if (viewHolderRequest.titleView != null) {
                String title = String.format(context.getString(R.string.bind_request_title),
                        name, requestInfo.getWatchName());
                viewHolderRequest.titleView.setText(title);
            }
            // In mode 0, every request row shows the same dot, driven by the model's overall
            // unread flag and not by this item.
            if (viewMode == 0) {
                if (AppManager.getInstance().getBindRequestModel().hasUnreadBindRequest()) {
                    viewHolderRequest.redDot.setVisibility(View.VISIBLE);
                } else {
                    viewHolderRequest.redDot.setVisibility(View.INVISIBLE);
                }
            } else {
                // Reads the stored last-read time, which is 0 when nothing was saved. A dot shows
                // only if the request is flagged unread and its time, parsed with
                // BindRequestInfo.TIME_SDF, is later than that value. For example, with nothing
                // saved, any unread request whose parsed time is above 0 gets a dot.
                long lastReadTime = PreferenceStore.getLong(
                        "APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0L);
                if (requestInfo.isUnreadRequest() && TimeFormatter.parseToMillis(requestInfo.getTime(),
                        BindRequestInfo.TIME_SDF) > lastReadTime) {
                    viewHolderRequest.redDot.setVisibility(View.VISIBLE);
                } else {
                    viewHolderRequest.redDot.setVisibility(View.INVISIBLE);
                }
            }
        } else if (viewHolder instanceof NormalViewHolder) {
            // Reached only for items that aren't BindRequestInfo, so the cast assumes a MsgInfo.
            MsgInfo msgInfo = (MsgInfo) items.get(position);
            NormalViewHolder normalViewHolder = (NormalViewHolder) viewHolder;
            if (normalViewHolder.iconView != null) {
                // Icons are grouped by type. Emergency call and short message each have their own
                // icon. Low power, setting change, firmware update and takeoff share the hardware
                // icon. Call, strange call, both fence alerts and no-disturb call records share
                // the function icon.
                switch (msgInfo.getType()) {
                    case MsgInfo.MSG_TYPE_EMERGENCY_CALL:
                        normalViewHolder.iconView.setImageResource(
                                R.drawable.msg_notification_sos);
                        break;
                    case MsgInfo.MSG_TYPE_SHORT_MESSAGE:
                        normalViewHolder.iconView.setImageResource(
                                R.drawable.msg_notification_message);
                        break;
                    case MsgInfo.MSG_TYPE_LOW_POWER:
                    case MsgInfo.MSG_TYPE_SET_CHANGE:
                    case MsgInfo.MSG_TYPE_FIRMWARE_UPDATE:
                    case MsgInfo.MSG_TYPE_WATCH_TAKEOFF:
                        normalViewHolder.iconView.setImageResource(
                                R.drawable.msg_notification_hardware);
                        break;
                    case MsgInfo.MSG_TYPE_STRANGE_CALL:
                    case MsgInfo.MSG_TYPE_CALL:
                    case MsgInfo.MSG_TYPE_TIMING_FENCE_ALERT:
                    case MsgInfo.MSG_TYPE_FENCE_ALERT:
                    case MsgInfo.MSG_TYPE_CALL_RECORD_DURING_NO_DISTURB:
                        normalViewHolder.iconView.setImageResource(
                                R.drawable.msg_notification_function);
                        break;
                }
            }
            if (normalViewHolder.timeView != null) {
                normalViewHolder.timeView.setText(msgInfo.getTime());
            }
            if (normalViewHolder.titleView != null) {
                normalViewHolder.titleView.setText(msgInfo.getTitle());
            }
            if (normalViewHolder.contentView != null) {
                // Type is checked first. A short message formats its data into short_msg_content
                // even when location info is present. Otherwise, location info yields a fixed
                // hint. Otherwise the text is cleared, so a recycled row drops its old content.
                if (msgInfo.getType() == MsgInfo.MSG_TYPE_SHORT_MESSAGE) {
                    String content = String.format(
                            context.getString(R.string.short_msg_content), msgInfo.getData());
                    normalViewHolder.contentView.setText(content);
                } else if (msgInfo.getMsgLocationInfo() != null) {
                    normalViewHolder.contentView.setText(
                            context.getString(R.string.msg_location_info_hint));
                } else {
                    normalViewHolder.contentView.setText("");
                }
            }
            if (normalViewHolder.redDot != null) {
                // Only MSG_STATE_UNREAD shows the dot. INVISIBLE, unlike GONE, keeps the dot's
                // space, so the row layout does not shift between read and unread.
                if (msgInfo.getState() == MsgInfo.MSG_STATE_UNREAD) {
                    normalViewHolder.redDot.setVisibility(View.VISIBLE);
                } else {
                    normalViewHolder.redDot.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Set on every bind, both to true and to false, because recycled row views keep their
        // previous selected flag.
        if (position == selectedPosition) {
            viewHolder.itemView.setSelected(true);
        } else {
            viewHolder.itemView.setSelected(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Request rows use msg_notification_item_request, and every other type, including unknown
        // ones, falls to the normal layout. Inflation passes false for attaching, since
        // RecyclerView adds the view to the parent itself.
        switch (viewType) {
            case TYPE_REQUEST:
                viewHolder = new RequestViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.msg_notification_item_request, parent, false));
                break;
            default:
                viewHolder = new NormalViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.msg_notification_item_normal, parent, false));
                break;
        }
        return viewHolder;
    }
}
