/*
 * Shows each list string as a JSON object with a "key" label and a "value" that appears as plain
 * text, as a cropped image that opens a dialog when tapped, or as an audio player. getView parses
 * the item into the shared form field, reuses or inflates a row whose child views are cached in a
 * ViewHolder tag, and then picks one of the three layouts from the value. Every PlayerView bound
 * to an audio value is collected in playerViews so that stopPlayer can stop all of them at once.
 */
package com.dorravio.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravio.mobile.R;
import com.dorravio.mobile.components.PlayerView;
import com.dorravio.mobile.util.UtilHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MyConfirmAdapter extends ArrayAdapter<String> {
    private Context context;
    private WindowManager windowManager;
    /**
     * Holds the item parsed for the row being bound; each getView call overwrites it, so it only
     * means something inside that call.
     */
    private JSONObject form;

    /**
     * Collects each PlayerView that getView has bound to an audio value; being a set, a recycled
     * row's player is held once however often it is rebound.
     */
    private Set<PlayerView> playerViews = new HashSet<>();

    /**
     * constructor class
     * @param context
     * @param message
     * @param windowManager
     */
    public MyConfirmAdapter(Context context, ArrayList<String> message, WindowManager windowManager) {
        // The layout given to super is not used for rows, because getView inflates each row
        // itself.
        super(context, R.layout.item_entry, message);
        this.context = context;
        this.windowManager = windowManager;
    }

    /**
     * set the items in the listview
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // Escaped slashes are turned back into "/" before parsing; escaped quotes and
            // backslashes stay, so a value holding them parses as typed.
            form = new JSONObject(getItem(position).replace("\\/", "/"));
        } catch (Exception e) {
            e.printStackTrace();
            // An item that doesn't parse shows nothing rather than the previous item.
            form = new JSONObject();
        }
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means no row is available for reuse, so a new row is inflated and its
        // child views are looked up once and stored in the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_entry, parent, false);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.value = (TextView) convertView.findViewById(R.id.tvHome);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.thumbnail);
            viewHolder.playerView = (PlayerView) convertView.findViewById(R.id.audio_player);
            result = convertView;
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        try {
            viewHolder.name.setText(form.getString("key"));
            viewHolder.value.setText(form.get("value").toString());
            // Audio is tested first: the trimmed value must contain ".mp3" and pass
            // UtilHelper.audioCheck. For example, "rec1.mp3" gives the URI audioPath() +
            // "/rec1.mp3". A value holding both ".mp3" and ".jpg" that passes audioCheck is
            // treated as audio.
            if (form.get("value").toString().trim().contains(".mp3") && UtilHelper.audioCheck(form.get("value").toString().trim())) {
                // Every branch sets the visibility of all three views, because a recycled row may
                // still show the layout of the item it held before.
                viewHolder.value.setVisibility(View.GONE);
                viewHolder.iv.setVisibility(View.GONE);
                viewHolder.playerView.setVisibility(View.VISIBLE);
                viewHolder.playerView.setUri(UtilHelper.audioPath() + "/" + form.get("value").toString().trim());
                playerViews.add(viewHolder.playerView);
            } else if (form.get("value").toString().trim().contains(".jpg") && UtilHelper.imageCheck(form.get("value").toString().trim())) {
                viewHolder.value.setVisibility(View.GONE);
                viewHolder.iv.setVisibility(View.VISIBLE);
                viewHolder.playerView.setVisibility(View.GONE);
                viewHolder.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.iv.setImageBitmap(UtilHelper.setPic(UtilHelper.imagePath() + "/" + form.get("value").toString().trim()));
                // The path is copied into a final local so that the click listener can capture it.
                final String path = UtilHelper.imagePath() + "/" + form.get("value").toString().trim();
                viewHolder.iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UtilHelper.imageDialogue(path, context, windowManager);
                    }
                });
            } else {
                // Plain text is also used when a value names a .mp3 or .jpg file but fails the
                // matching check.
                viewHolder.value.setVisibility(View.VISIBLE);
                viewHolder.iv.setVisibility(View.GONE);
                viewHolder.playerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // View lookup cache
    private static class ViewHolder {
        /**
         * These are the row's child views, looked up once at inflation so that rebinding does not
         * search the layout again.
         */
        TextView name;
        TextView value;
        ImageView iv;
        PlayerView playerView;
    }

    /**
     * stop audio player
     */
    public void stopPlayer() {
        // Stops every player collected so far, including players whose rows have scrolled away or
        // been rebound to other items.
        for (PlayerView playerView : playerViews) {
            playerView.stopPlay();
        }
    }

}
