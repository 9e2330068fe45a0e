/*
 * Feeds a ListView with one row per Category, showing its title and completion percentage in a
 * bold asset font. Rows are inflated once and reused through a ViewHolder kept in the view's tag,
 * so getView only rebinds the text and click handler for the current position. A tap on a row
 * passes that row's Category to the single listener set with setOnListItemClickListener. The list
 * is held by reference, so a caller that changes it must call notifyDataSetChanged to redraw.
 */
package com.telralin.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralin.R;

import java.util.ArrayList;

public class CategoriesListAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<Category> categoriesList;
	OnListItemClick onListItemClick;
	LayoutInflater inflater = null;
	Typeface tektonProBold;

	public interface OnListItemClick {
		public void onListItemClick(Category category);
	}

	public CategoriesListAdapter(Context context,
			ArrayList<Category> categoriesList) {
		// The context must be an Activity, or this cast fails.
		this.mActivity = (Activity) context;
		this.categoriesList = categoriesList;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// initialize typeface object used for the item texts
		tektonProBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/TektonPro-Bold.otf");

	}

	public int getCount() {
		return categoriesList.size();
	}

	/**
	 * Returns the position itself, not the Category; getView reads categoriesList directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views looked up once; recycled rows reuse the holder stored in the tag.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.view_category_item, null);

			viewHolder = new ViewHolder();

			viewHolder.categoryName = (TextView) vi
					.findViewById(R.id.tv_category_name);
			viewHolder.categoryPercentage = (TextView) vi
					.findViewById(R.id.tv_category_percentage);
			viewHolder.categoryItemLayout = (LinearLayout) vi
					.findViewById(R.id.layout_category_item);

			// set typeface for each textview
			viewHolder.categoryName.setTypeface(tektonProBold);
			viewHolder.categoryPercentage.setTypeface(tektonProBold);

			// Disable tap sounds
			viewHolder.categoryItemLayout.setSoundEffectsEnabled(false);

			vi.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) vi.getTag();
		}

		final Category category = categoriesList.get(position);
		String name = category.getCategoryTitle();
		viewHolder.categoryName.setText(name);
		viewHolder.categoryPercentage.setText(category.getPercentageCompleted()
				+ "%");
		// A new listener is set on every bind so that a recycled row reports the category now at
		// its position, not the one it first showed.
		viewHolder.categoryItemLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onListItemClick.onListItemClick(category);
			}
		});
		return vi;
	}

	public static class ViewHolder {
		public LinearLayout categoryItemLayout;
		public TextView categoryName;
		public TextView categoryPercentage;
		public int position;
	}

	public void setOnListItemClickListener(OnListItemClick onListItemClick) {
		this.onListItemClick = onListItemClick;
	}
}
