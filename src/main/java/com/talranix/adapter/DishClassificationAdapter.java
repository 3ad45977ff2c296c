/*
 * Feeds an AdapterView with one text row per DishClassInfo, showing each item's title and painting
 * the row at the selected index in a highlight background and text color while every other row
 * gets plain colors. The list and selected index come from the constructor and can be swapped
 * later through setItemSelector, which asks the view to redraw.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talranix.entity.DishClassInfo;
import com.talranix.supermarket.R;

import java.util.ArrayList;

/**
 * 菜系分类/排序弹出列表的适配器，选中的一项以不同颜色显示
 */
public class DishClassificationAdapter extends BaseAdapter {
	LayoutInflater inflater;
	private ArrayList<DishClassInfo> list;
	private int selected;

	public DishClassificationAdapter(Context context, ArrayList<DishClassInfo> list, int selected) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.selected = selected;
	}

	/**
	 * 换成另一组数据（分类或排序）并标出其中选中的一项
	 */
	public void setItemSelector(ArrayList<DishClassInfo> list, int selected) {
		this.list = list;
		this.selected = selected;
		// Without this the attached view keeps drawing the old rows and highlight until it next
		// rebuilds.
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// A null list shows as empty rather than failing.
		return this.list != null ? this.list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A fresh row caches its TextView in a Holder stored as the view tag, so recycled rows
		// skip the lookup.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.dish_classification_item, null);
			holder.dish_item = (TextView) convertView.findViewById(R.id.dish_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.dish_item.setText(list.get(position).getTitle());
		// Recycled rows may still carry an earlier highlight, so both branches must set both
		// colors every time.
		if (position == selected) {
			holder.dish_item.setBackgroundColor(0xFFFFE4C4);
			holder.dish_item.setTextColor(0xFFFD8002);
		} else {
			holder.dish_item.setBackgroundColor(0xFFFFFFFF);
			holder.dish_item.setTextColor(0xFF333333);
		}
		return convertView;
	}

	static class Holder {
		TextView dish_item;
	}
}
