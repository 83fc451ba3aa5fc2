/*
 * Builds list rows for SuggestionItem objects with the recycled-view pattern. A row is inflated
 * once and its child views are kept in a ViewHolder tag, so later reuses only update the title,
 * icon and background. The icon comes from the item's type id, and the background from the row's
 * position so the list looks like one rounded block.
 */
package com.melvotro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotro.R;
import com.melvotro.models.SuggestionItem;

import java.util.List;

public class SuggestionItemAdapter extends ArrayAdapter<SuggestionItem>{
    private LayoutInflater inflater;
    private Context nContext;
    private List<SuggestionItem> data;
    private String LogName = "SuggestionItemAdapter";

    public SuggestionItemAdapter(Context context, List<SuggestionItem> objects){
        super(context, R.layout.suggestion_list_item, objects);
        nContext = context;
        inflater = LayoutInflater.from(context);
        data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // Only a new row is inflated and searched for its views. A recycled convertView carries
        // its holder in the tag set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.suggestion_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.textViewName);
            holder.icon = (ImageView)convertView.findViewById(R.id.imageIcon);
            holder.background = (LinearLayout)convertView.findViewById(R.id.llBackground);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //set values
        holder.name.setText(data.get(position).getTitle());
        // Types 1, 2 and 3 each get their own icon, and any other type leaves the icon view as it
        // is.
        switch(data.get(position).getTypeId()){
            case 1:
                holder.icon.setImageDrawable(nContext.getResources().getDrawable(R.drawable.iconlupesmall));
                break;
            case 2:
                holder.icon.setImageDrawable(nContext.getResources().getDrawable(R.drawable.iconvorort));
                break;
            case 3:
                holder.icon.setImageDrawable(nContext.getResources().getDrawable(R.drawable.iconfavorit));
                break;
            default:

                break;
        }
        // The first row gets a rounded top and the last a rounded bottom. Middle rows get the
        // layout's plain white, also when the row was recycled from the first or last position.
        holder.background.setBackgroundColor(Color.WHITE);
        // The two checks are separate ifs, so both can apply. In a one-item list, position 0 first
        // gets the top drawable, then the last-row check replaces it with the fully rounded one.
        // In a three-item list, rows 0, 1 and 2 end up with the top, white and bottom backgrounds.
        if(position== 0){
            //List Bachground top
            holder.background.setBackgroundDrawable(nContext.getResources().getDrawable(R.drawable.white_background_round_top));
        }if(position+1== data.size()){
            if(position== 0){
                //List Background
                holder.background.setBackgroundDrawable(nContext.getResources().getDrawable(R.drawable.white_background_round));
            }else{
                //List Background Bottom
                holder.background.setBackgroundDrawable(nContext.getResources().getDrawable(R.drawable.white_background_round_bottom));
            }
        }
        Log.i(LogName,data.get(position).getTitle()+" "+position+"/"+data.size());
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        ImageView icon;
        LinearLayout background;
    }
}
