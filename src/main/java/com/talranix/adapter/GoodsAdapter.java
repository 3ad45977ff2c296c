/*
 * Shows goods entries as rows in a list or grid. The constructor takes a shared image loader,
 * display options and a list of objects. For each position, getView inflates a new row or reuses a
 * recycled one, casts the object there to GoodsListInfo, and fills in an image, a title and a
 * price. setGrid replaces the list and tells attached views to redraw. setAlObjects and clear
 * change the data without that notice, so callers must refresh the view themselves. The
 * PullToRefreshView and AbsListView fields are only stored and returned.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.entity.GoodsListInfo;
import com.talranix.mygridview.PullToRefreshView;
import com.talranix.supermarket.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GoodsAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private Holder holder;
    /**
     * The constructor replaces this empty list with its argument, which may be null; getCount
     * allows for that.
     */
    ArrayList<Object> alObjects = new ArrayList<Object>();
    protected AbsListView absListView;
    protected PullToRefreshView pullToRefreshView = null;

    public GoodsAdapter(Context context, ImageLoader imageLoader,
            DisplayImageOptions options, ArrayList<Object> alObjects) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageLoader = imageLoader;
        this.options = options;
        this.alObjects = alObjects;
    }

    public void setGrid(ArrayList<Object> alist) {
        this.alObjects = alist;
        this.notifyDataSetChanged();
    }

    /**
     * Same lookup as getItem: an index outside 0 to size-1 throws IndexOutOfBoundsException from
     * ArrayList.
     */
    public Object getGrid(int position) {
        return alObjects.get(position);
    }

    public void clear() {
        alObjects.clear();
    }

    /**
     * A null list counts as zero rows, so the view shows nothing instead of failing.
     */
    public int getCount() {
        return this.alObjects != null ? this.alObjects.size() : 0;
    }

    public Object getItem(int position) {

        return alObjects.get(position);
    }

    /**
     * The id is just the position, so ids shift when items are inserted or removed ahead of a row.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row pays for inflation and the three findViewById lookups; the Holder is kept
        // as the view's tag so a recycled row reuses them.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.goods_list_item, null);
            holder.goods_img = (ImageView) convertView.findViewById(R.id.goods_img);
            holder.title_textview = (TextView) convertView.findViewById(R.id.title_textview);
            holder.price_textview=(TextView)convertView.findViewById(R.id.price_textview);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The image address is the url string resource with the item's img path appended; every
        // element of the list must be a GoodsListInfo or the cast throws ClassCastException.
        this.imageLoader.displayImage(context.getString(R.string.url)+((GoodsListInfo) alObjects.get(position)).getImg(), holder.goods_img, options);
        holder.title_textview.setText(((GoodsListInfo) alObjects.get(position)).getTitle());
        // The label is the price string resource followed by the double as text, for example
        // getSPrice 12.5 shows the label then "12.5".
        holder.price_textview.setText(context.getString(R.string.price)+String.valueOf((((GoodsListInfo) alObjects.get(position)).getSPrice())));
        return convertView;
    }

    /**
     * Caches a row's child views so recycled rows skip the lookups.
     */
    static class Holder {
        ImageView goods_img;
        TextView title_textview,price_textview;
    }

    public PullToRefreshView getPullToRefreshView() {
        return pullToRefreshView;
    }

    public void setPullToRefreshView(PullToRefreshView pullToRefreshView) {
        this.pullToRefreshView = pullToRefreshView;
    }

    public ArrayList<Object> getAlObjects() {
        return alObjects;
    }

    public void setAlObjects(ArrayList<Object> alObjects) {
        this.alObjects = alObjects;
    }

    public AbsListView getAbsListView() {
        return absListView;
    }

    public void setAbsListView(AbsListView absListView) {
        this.absListView = absListView;
    }

}
