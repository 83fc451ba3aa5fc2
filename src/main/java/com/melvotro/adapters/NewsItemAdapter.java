/*
 * Builds list rows for NewsItem objects, choosing a layout from each item's type id and loading
 * the thumbnail in the background for news rows. getView inflates a new row on every call and
 * fills a ViewHolder. For type 1 it stores the thumbnail URL as the ImageView's tag before
 * starting LoadImage. LoadImage reads that tag as its download path, and when it finishes it only
 * touches the ImageView if the tag still equals that path, hiding the image when the download gave
 * no bitmap.
 */
package com.melvotro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotro.R;
import com.melvotro.models.NewsItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class NewsItemAdapter extends ArrayAdapter<NewsItem>{
    private LayoutInflater inflater;
    private List<NewsItem> data;
    private String LogName = "SuggestionItemAdapter";

    public NewsItemAdapter(Context context, List<NewsItem> objects){
        super(context, R.layout.news_list_item, objects);
        inflater = LayoutInflater.from(context);
        data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        System.out.println("getView " + position+" "+convertView+" "+data.get(position).getTypeId());
        int type = data.get(position).getTypeId();
        // convertView is not reused: a fresh layout is inflated on every call, so the holder is
        // always new.
        ViewHolder holder = new ViewHolder();
        // Types 2 and 3 share the digicard layout, and unknown types fall back to the news item
        // layout.
        switch(type){
            case 0:
                Log.i(LogName,"0");
                convertView = inflater.inflate(R.layout.news_list_header,null);
                break;
            case 1:
                Log.i(LogName,"1");
                convertView = inflater.inflate(R.layout.news_list_item,null);
                break;
            case 2:
                Log.i(LogName,"2");
                convertView = inflater.inflate(R.layout.news_list_item_digicard,null);
                break;
            case 3:
                Log.i(LogName,"3");
                convertView = inflater.inflate(R.layout.news_list_item_digicard,null);
                break;
            default:
                Log.i(LogName,"default");
                convertView = inflater.inflate(R.layout.news_list_item,null);
        }
        // titleText is set for every type, so each of these layouts needs it, while the teaser is
        // null-checked before use.
        holder.name = (TextView)convertView.findViewById(R.id.titleText);
        holder.teaser = (TextView)convertView.findViewById(R.id.teaserText);
        holder.image = (ImageView)convertView.findViewById(R.id.imageIcon);

        convertView.setTag(holder);

        //set values
        holder.name.setText(data.get(position).getTitle());
        Log.i(LogName,data.get(position).getTitle()+" - "+data.get(position).getTypeId());
        if(data.get(position).getTypeId()==1) {
            //used for news only
            if (holder.teaser != null) {
                holder.teaser.setText(data.get(position).getDescription());
            }
            if(data.get(position).getThumbnailUrl()!=null){
                // Spaces become %20 so the string forms a valid URL. LoadImage reads this tag in
                // its constructor, so the tag must be set first.
                holder.image.setTag(data.get(position).getThumbnailUrl().replace(" ", "%20"));
                LoadImage loadImage = new LoadImage(holder.image);
                loadImage.execute();
            }else if(holder.image!=null){
                // Clearing the tag makes any still-running LoadImage for this view drop its
                // result.
                holder.image.setTag(null);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        ImageView image;
        TextView teaser;
    }

    private class LoadImage extends AsyncTask<Object, Void, Bitmap> {
        private ImageView imv;
        private String path;
        public LoadImage(ImageView imv){
            this.imv=imv;
            // Spaces in the tag were already replaced, so this second replace leaves it unchanged
            // and path equals the tag that onPostExecute compares against.
            path = imv.getTag().toString().replace(" ","%20");
        }
        protected Bitmap doInBackground(Object... args) {
            Bitmap bitmap = null;
            Log.i(LogName,path+"");
            try {
                // Any IOException leaves bitmap null, which onPostExecute treats as no image.
                InputStream stream = (InputStream)new URL(path).getContent();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        protected void onPostExecute(Bitmap image) {
            if(imv.getTag()!=null) {
                Log.i(LogName, "12: " + imv.getTag().toString());
            }
            // Example: if the tag was changed or cleared after this task started, the strings
            // differ and the result is dropped. Otherwise a null bitmap hides the view and a
            // decoded one is shown.
            if(imv.getTag()!=null && imv.getTag().toString().equals(path)){
                if (image!=null && imv!=null) {
                    imv.setVisibility(View.VISIBLE);
                    imv.setImageBitmap(image);

                }else{
                    imv.setVisibility(View.GONE);
                }
            }
        }
    }
}
