/*
 * Fills list rows from a list of Category objects, each row showing the title with the first
 * letter of each word capitalized and the completion percentage followed by a percent sign.
 * getView reuses recycled rows through a ViewHolder stored as the view's tag, so inflation, view
 * lookups and font setup happen only once per row view.
 */
package com.telralin.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.Utils;

import java.util.ArrayList;

public class SubCategoriesListAdapter extends BaseAdapter {
	
	ProgressDialog mProgressDialog;
    LayoutInflater inflater = null;
    private  Activity mActivity;
    private ArrayList<Category> categoriesList;
   
    

    public SubCategoriesListAdapter(Context context, ArrayList<Category> subCategoriesList) {
		super();
		// The context must be an Activity, or this cast throws ClassCastException.
		this.mActivity = (Activity) context;
		this.categoriesList = subCategoriesList;
		inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count follows the list passed to the constructor, which is kept by reference.
		return categoriesList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		 public TextView categoryName;
		 public TextView categoryPercentage;
		 public LinearLayout categoryItemLayout;
		 
		  
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi=convertView;
        ViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered; otherwise its holder is
		// read back from the tag.
		if(convertView==null)
        {
			vi = inflater.inflate(R.layout.view_category_item, null);
            
            holder = new ViewHolder();
            
            holder.categoryName = (TextView) vi.findViewById(R.id.tv_category_name);
            holder.categoryPercentage = (TextView)vi.findViewById(R.id.tv_category_percentage);
            holder.categoryItemLayout = (LinearLayout)vi.findViewById(R.id.layout_category_item);
            
            Utils.setFont(mActivity, holder.categoryName);
            Utils.setFont(mActivity, holder.categoryPercentage);
         
            
            vi.setTag(holder);
         }
        else{
        	holder = (ViewHolder) vi.getTag();
        }
		
 		Category subCategory = categoriesList.get(position);
 		
 		String name = subCategory.getCategoryTitle();
 		
 		holder.categoryName.setText(Utils.capitalizeFirstLettersOfWordsInStr(name));
 		// The percentage is shown as given with a percent sign added, so 75 becomes 75%.
 		holder.categoryPercentage.setText(subCategory.getPercentageCompleted()+"%");

		return vi;
	}

	

}
