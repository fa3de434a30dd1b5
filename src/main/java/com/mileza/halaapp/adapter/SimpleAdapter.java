/*
 * Fills search-result rows from one of two lists, chosen by mode. Mode 3 reads the contact list
 * and any other mode reads the call-log list, for both binding and getItemCount, so only the
 * chosen list needs to be non-null. Each row gets text fields plus a missed, incoming or outgoing
 * icon decided by direction and duration. Call-log times are parsed as epoch milliseconds and
 * shown as a time for today, a yesterday label, or a date whose format comes from string
 * resources. Contact times are shown as stored.
 */
package com.mileza.halaapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mileza.halaapp.R;
import com.mileza.halaapp.model.CallLog;
import com.mileza.halaapp.model.Contact;
import com.mileza.halaapp.ui.RevtalkTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.SimpleViewHolder> {

    private int mode;
    private final Context context;
    private List<CallLog> callLogs;
    private List<Contact> contacts;
    /**
     * Decoded bitmaps shared by every row. They are loaded in onCreateViewHolder, which
     * RecyclerView always runs before the first bind of a holder.
     */
    private Bitmap missedIcon, outgoingIcon, incomingIcon;

    /**
     * The first list holds contacts and the second holds call logs.
     */
    public SimpleAdapter(Context context, ArrayList<Contact> contacts, ArrayList<CallLog> callLogs, int mode) {
        this.context = context;
        this.contacts = contacts;
        this.callLogs = callLogs;
        this.mode = mode;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each new holder decodes all three icons again and replaces the shared fields. Rows
        // already bound keep the bitmaps they were given.
        this.missedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_incoming_cal_missed);
        this.outgoingIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outgoing_cal);
        this.incomingIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_incoming_cal);

        View view = LayoutInflater.from(context).inflate(R.layout.item_search_calllog, viewGroup, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {

        if (mode == 3) {
            // entries come from the contact list
            Contact contact = contacts.get(position);

            // In contact mode the number field shows the duration, and the time field shows
            // getTime as stored, without formatting.
            holder.nameText.setText(contact.getName());
            holder.numberText.setText(contact.getDuration());
            holder.timeText.setText(contact.getTime());

            String duration = contact.getDuration() + "";
            String direction = contact.getDirection() + "";

            // Incoming with a duration of exactly "00:00:00" counts as missed. Any other direction
            // is outgoing, including null, which concatenation turns into "null".
            if (direction.equals("Callincoming")) {

                if (duration.equals("00:00:00")) {
                    holder.iconImage.setImageBitmap(missedIcon);
                } else {
                    holder.iconImage.setImageBitmap(incomingIcon);
                }
            } else {
                holder.iconImage.setImageBitmap(outgoingIcon);
            }
        } else {
            // entries come from the call log
            CallLog callLog = callLogs.get(position);

            // In call-log mode the name field shows the number and the number field shows the
            // duration.
            holder.nameText.setText(callLog.getNumber());

            holder.numberText.setText(callLog.getDuration());

            // The value 12 selects the call-log list inside formatItemTime. Any other value would
            // read the contact list instead.
            String time = formatItemTime(position, 12);
            holder.timeText.setText(time);

            String duration = callLog.getDuration() + "";
            String direction = callLog.getDirection() + "";

            if (direction.equals("Callincoming")) {

                if (duration.equals("00:00:00")) {
                    holder.iconImage.setImageBitmap(missedIcon);
                } else {
                    holder.iconImage.setImageBitmap(incomingIcon);
                }
            } else {
                holder.iconImage.setImageBitmap(outgoingIcon);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must pick the same list that onBindViewHolder reads for this mode, or positions would
        // index the wrong list.
        if (mode == 3)
            return contacts.size();
        else
            return callLogs.size();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public RevtalkTextView nameText;
        public RevtalkTextView numberText;
        public RevtalkTextView timeText;
        public ImageView iconImage;

        public SimpleViewHolder(View view) {
            super(view);
            nameText = (RevtalkTextView) view.findViewById(R.id.item_name);
            numberText = (RevtalkTextView) view.findViewById(R.id.item_number);
            timeText = (RevtalkTextView) view.findViewById(R.id.item_time);
            iconImage = (ImageView) view.findViewById(R.id.item_icon);
        }
    }

    private String formatItemTime(int position, int logType) {
        Long time;

        // The string must be epoch milliseconds in decimal, or parseLong throws a
        // NumberFormatException that nothing here catches.
        if (logType == 12)
            time = Long.parseLong(callLogs.get(position).getTime());
        else
            time = Long.parseLong(contacts.get(position).getTime());

        Calendar timestamp = Calendar.getInstance();
        timestamp.setTimeInMillis(time);
        return formatTimestamp(timestamp, time);
    }


    @SuppressLint("SimpleDateFormat")
    private String formatTimestamp(Calendar timestamp, Long time) {

        String formattedDate = "";
        // The checks run in order: today, then yesterday, then a full date. A call at 23:50 the
        // previous evening shows the yesterday string even ten minutes later, while one at 00:10
        // today shows "12:10 AM".
        if (isToday(timestamp)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
            formattedDate = dateFormat.format(new Date(time));
        } else if (isYesterday(timestamp)) {
            formattedDate = context.getString(R.string.yesterday);
        } else {
            // The pattern comes from the history_dateformat string resource, so its shape can vary
            // with the device language.
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.history_dateformat));
            formattedDate = dateFormat.format(timestamp.getTime());
        }
        return formattedDate;
    }

    private boolean isToday(Calendar calendar) {
        return isSameDay(calendar, Calendar.getInstance());
    }

    private boolean isYesterday(Calendar calendar) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add carries across month and year boundaries, so on the first day of a month
        // this lands on the last day of the previous month.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(calendar, yesterday);
    }

    private boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        if (calendar1 != null && calendar2 != null) {
            // Two days match when era, year and day of year all agree, each read in its Calendar's
            // time zone. A null argument gives false.
            return (calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
                    && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                    calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
        } else {
            return false;
        }
    }
}
