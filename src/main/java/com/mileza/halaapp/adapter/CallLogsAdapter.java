/*
 * Binds a list of CallLog entries to RecyclerView rows, filling in name, number, avatar, a 12-hour
 * time of day and a direction icon for each row. Rows with log type "3" take their photo from
 * getPhotoId and their time from getTimestamp. Rows of any other type use getAvatarId and getTime.
 * Taps and long presses on two inner layouts go to one static ClickListener shared by every
 * instance. A long press elsewhere on the row stores its position in the static
 * longPressedPosition and opens a three-item context menu.
 */
package com.mileza.halaapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mileza.halaapp.LinphoneHelper;
import com.mileza.halaapp.R;
import com.mileza.halaapp.model.CallLog;
import com.mileza.halaapp.ui.RevtalkTextView;
import com.mileza.halaapp.ui.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.ViewHolder> {

    List<CallLog> callLogs;
    Context context;
    /**
     * Static, so the listener set through any instance is the one every ViewHolder calls. It stays
     * null until setClickListener runs, and it must be set before the first tap or long press on
     * callFrame or infoLayout.
     */
    private static ClickListener clickListener;
    ContextMenu.ContextMenuInfo menuInfo;
    /**
     * This is static. It holds the bind-time position of the last row that was long-pressed, and
     * is written only by the listener set in onBindViewHolder.
     */
    public static int longPressedPosition;

    /**
     * The list is held by reference, so later edits by the caller are read at the next bind. It
     * must not be null here, because its size is logged at once.
     */
    public CallLogsAdapter(List<CallLog> callLogs, Context context) {
        this.callLogs = callLogs;
        this.context = context;

        Log.e("CALLOG", "CallLogsAdapter " + callLogs.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's context and attachToRoot false, because RecyclerView
        // attaches the row itself when it places it.
        View view = LayoutInflater.from(context).inflate(R.layout.callog_item, parent, false);

        return new ViewHolder(view);
    }

    public void setClickListener(ClickListener clickListener) {
        CallLogsAdapter.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Log.e("Size" ,"Log size : "+callLogs.size());
        CallLog callLog = callLogs.get(position);

        LinphoneHelper.log("CALLOG", position + "..." + callLog.toString());

        // Returning false leaves the long press unconsumed, so the row's context menu can still
        // open. It is set for every row before anything below can throw, so a recycled row never
        // keeps an earlier row's position. The captured position is the one at bind time and is
        // not updated if items move later.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressedPosition = position;
                return false;
            }
        });

        // Type "3" rows test for a -1 photo id and catch a NumberFormatException from the time
        // parse. Rows of any other type do neither. getLogType must not return null.
        if (callLog.getLogType().equals("3")) {

            LinphoneHelper.log("CALLOG", "1" + holder.nameText + " 2" + holder.numberText + " 3" + holder.avatarImage + " 4" + holder.timeText + " 5" + holder.directionImage + " 6" + holder.itemView);

            try {
                String name = callLog.getName();

                holder.nameText.setText(name);
                holder.numberText.setText(callLog.getNumber());
                // A value of -1 marks a log with no contact photo, so the placeholder drawable is
                // set directly instead of loading a photo.
                if (callLog.getPhotoId() != -1) {

                    long photoId = callLog.getPhotoId();

                    holder.avatarImage.setContactPhoto(photoId, R.drawable.unknown_person);
                } else {
                    holder.avatarImage.setImageResource(R.drawable.unknown_person);
                }
                // animate textview in case of long entry
                holder.nameText.setSelected(true);

                // If the stored timestamp is not a number, parsing throws here after the name,
                // number and avatar are set. The catch below then skips the time text and
                // direction icon, so those views keep what the recycled holder last showed.
                String time = formatLogTime(position);

                LinphoneHelper.log("CALLOG", position + " 1..." + time);

                holder.timeText.setText(time);
                String duration = callLog.getDuration() + "";
                String direction = callLog.getDirection() + "";

                // An incoming call whose duration reads exactly "00:00:00" shows as missed, and
                // any other incoming duration shows as answered. Every other direction gets the
                // outgoing icon, including a null one, which concatenation turns into "null".
                if (direction.equals("Callincoming")) {

                    if (duration.equals("00:00:00")) {
                        holder.directionImage.setImageResource(R.drawable.ic_incoming_cal_missed);
                    } else {
                        holder.directionImage.setImageResource(R.drawable.ic_incoming_cal);
                    }
                } else {
                    holder.directionImage.setImageResource(R.drawable.ic_outgoing_cal);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                LinphoneHelper.log("CALLOG", position + "... Exception @ onBindViewHolder" + e);
            }

        } else {

            Log.e("Log", "its else log");
            holder.nameText.setText(callLog.getName());
            holder.numberText.setText(callLog.getNumber());

            // There is no -1 check in this branch: the avatar id goes straight to setContactPhoto,
            // with the placeholder resource passed alongside it.
            long photoId = callLog.getAvatarId();

            holder.avatarImage.setContactPhoto(photoId, R.drawable.unknown_person);
            // animate textview in case of long entry
            holder.nameText.setSelected(true);

            String time = formatLogTime(position);

            LinphoneHelper.log("CALLOG", position + " 2..." + time);

            holder.timeText.setText(time);

            // Here getDirection and getDuration are called on directly, so a null from either
            // throws instead of falling through to the outgoing icon.
            if (callLog.getDirection().equals("Callincoming")) {

                if (callLog.getDuration().equals("00:00:00")) {
                    holder.directionImage.setImageResource(R.drawable.ic_incoming_cal_missed);
                } else {
                    holder.directionImage.setImageResource(R.drawable.ic_incoming_cal);
                }
            } else {
                holder.directionImage.setImageResource(R.drawable.ic_outgoing_cal);
            }
        }
    }

    @Override
    public int getItemCount() {
        try {

            // A null list reports zero rows. The catch only comes into play if size() itself
            // throws.
            if (callLogs != null)
                return callLogs.size();

        } catch (Exception e) {
            Log.e("Exception", "history_calllog is null ");
            e.printStackTrace();
            return 0;
        }

        return 0;
    }

    /**
     * Positions come from getAdapterPosition, so they can be RecyclerView.NO_POSITION (-1) while a
     * row is being removed or an adapter update is still pending.
     */
    public interface ClickListener {
        public void onItemClick(int position, View v);

        public void onItemLongClick(int position, View v);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, View.OnLongClickListener {

        SmartImageView avatarImage;
        RevtalkTextView nameText, numberText;
        ImageView directionImage;
        RevtalkTextView timeText;
        LinearLayout callFrame, infoLayout;

        /**
         * Clicks are wired to the call frame and info layout rather than the whole row. The
         * context menu listener is on the row itself. The layout must contain both ids, or setting
         * the listeners fails.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            // The menu is registered on the whole row. The inner layouts consume their own long
            // presses, so the menu opens only from parts of the row outside callFrame and
            // infoLayout.
            itemView.setOnCreateContextMenuListener(this);

            avatarImage = (SmartImageView) itemView.findViewById(R.id.row_callog_avatar);
            nameText = (RevtalkTextView) itemView.findViewById(R.id.row_callog_name);
            numberText = (RevtalkTextView) itemView.findViewById(R.id.row_callog_number);

            directionImage = (ImageView) itemView.findViewById(R.id.row_callog_direction);
            timeText = (RevtalkTextView) itemView.findViewById(R.id.row_callog_time);

            callFrame = (LinearLayout) itemView.findViewById(R.id.row_callog_delete_frame);

            infoLayout = (LinearLayout) itemView.findViewById(R.id.info);

            callFrame.setOnClickListener(this);
            callFrame.setOnLongClickListener(this);
            infoLayout.setOnClickListener(this);
            infoLayout.setOnLongClickListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo) {
            CallLogsAdapter cal = new CallLogsAdapter(callLogs, context);
            cal.menuInfo = contextMenuInfo;


            // The items carry only ids, and longPressedPosition holds the row that the chosen item
            // applies to.
            menu.add(0, R.id.copydigits_calllog, 0, "Copy Number");
            menu.add(0, R.id.deletesingle_calllog, 0, "Delete");
            menu.add(0, R.id.deleteall_calllog, 0, "Delete All Logs");
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the press, so a long press on these inner layouts fires
            // onItemLongClick and does not also open the row's context menu.
            clickListener.onItemLongClick(this.getAdapterPosition(), view);
            return true;
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(this.getAdapterPosition(), view);
        }
    }

    /**
     * Type "3" reads getTimestamp and every other type reads getTime. Both must hold epoch
     * milliseconds as a decimal string, or Long.parseLong throws NumberFormatException.
     */
    private String formatLogTime(int position) {
        CallLog callLog = callLogs.get(position);
        Long time;

        if (!callLog.getLogType().matches("3"))
            time = Long.parseLong(callLog.getTime());
        else
            time = Long.parseLong(callLog.getTimestamp());


        Calendar timestamp = Calendar.getInstance();
        timestamp.setTimeInMillis(time);

        return formatTimestamp(timestamp, time);
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTimestamp(Calendar timestamp, Long time) {

        String formattedDate = "";
        // Only the time of day is shown, on a 12-hour clock with an AM/PM marker in the default
        // locale. A call at 14:05 displays as "02:05 PM", so calls on different days at the same
        // time look identical. The Calendar argument is never read.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        formattedDate = dateFormat.format(new Date(time));
        return formattedDate;
    }
}
