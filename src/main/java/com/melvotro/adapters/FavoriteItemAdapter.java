/*
 * Binds a list of FavoriteItem to tiles of the favorite_grid_item layout, setting each tile's text
 * and choosing its icon by type id. A new tile has its two views looked up once and kept in a
 * ViewHolder set as its tag; a recycled tile reads them back from the tag.
 */
package com.melvotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotro.R;
import com.melvotro.models.FavoriteItem;

import java.util.List;

/**
 * Favourites grid with one tile layout, recycling tiles through a ViewHolder stored in the tag.
 */
public class FavoriteItemAdapter extends ArrayAdapter<FavoriteItem>{
    private LayoutInflater inflater;
    /**
     * The same list passed to the superclass; getView reads items from it by position.
     */
    private List<FavoriteItem> data;

    public FavoriteItemAdapter(Context context, List<FavoriteItem> objects){
        super(context, R.layout.favorite_grid_item, objects);
        inflater = LayoutInflater.from(context);
        data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the inflater does not apply the layout root's
            // parameters from the XML.
            convertView = inflater.inflate(R.layout.favorite_grid_item, null);
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.textViewName);
            holder.icon = (ImageView)convertView.findViewById(R.id.imageIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(data.get(position).getText());
        // The own position and a favourite get their icon; the hint shows its text alone.
        switch(data.get(position).getTypeId()){
            case 1:
                holder.icon.setImageResource(R.drawable.iconvorort);
                holder.icon.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.iconfavorit);
                holder.icon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.icon.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Static, so it keeps no reference to the adapter; it holds one tile's text and icon views.
     */
    static class ViewHolder {
        TextView name;
        ImageView icon;
    }
}
