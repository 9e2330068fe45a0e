/*
 * Binds a list of categories to rows of view_category_item, each showing the category title. A tap
 * on a row's layout passes that row's Category to the OnListItemClick listener. Rows are inflated
 * once and their views cached in a ViewHolder kept in the view's tag. The constructor casts its
 * Context to an Activity, which the fonts and inflater then use.
 */
package com.telralin.play;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.Category;
import com.telralin.utils.Utils;

import java.util.ArrayList;

public class StatsListAdapter extends BaseAdapter{

		public static class ViewHolder
	    {
	        public TextView categoryName;
	        public RelativeLayout relativeLayout;
	    }
	 
	    private Activity mActivity;
	    private ArrayList<Category> categoriesList;
	    LayoutInflater inflater = null;
		OnListItemClick onListItemClick;
	 
	    public StatsListAdapter( Context context,ArrayList<Category> categoriesList)
	    {
	        // The cast throws ClassCastException when the context is not an Activity.
	        mActivity = (Activity) context;
	        this.categoriesList = categoriesList;
	        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          
	    }
	 
	    public int getCount()
	    {
	        return categoriesList.size();
	    }
	 
	    public Object getItem(int position)
	    {
	        return position;
	    }
	 
	    public long getItemId(int position)
	    {
	        return position;
	    }
	 
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	        View vi = convertView;
	        ViewHolder holder;
	 
	        // Only new rows are inflated and given a font; recycled rows take their cached holder
	        // from the tag and skip findViewById.
	        if (convertView == null)
	        {
	            vi = inflater.inflate(R.layout.view_category_item, null);
	 
	            holder = new ViewHolder();

	            holder.categoryName = (TextView) vi.findViewById(R.id.tv_category_name);
	 
	            holder.relativeLayout = (RelativeLayout) vi.findViewById(R.id.layout_category_item);

	            Utils.setFont(mActivity, holder.categoryName);	            
	            
	            vi.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder) vi.getTag();
	        }
	 
	        final Category category = categoriesList.get(position);
	 
	        holder.categoryName.setText(category.getCategoryTitle());
	        
	        // A new listener is set on every bind, so a recycled row reports the category at its
	        // current position rather than its old one.
	        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// setOnListItemClickListener must have been called before any row is tapped,
					// since the listener is called without a check.
					onListItemClick.onListItemClick(category);
					
				}
			});
	        

	        return vi;
	    }	    
	    
	    public void setOnListItemClickListener(OnListItemClick onListItemClick){		
			this.onListItemClick = onListItemClick;		
	    }	    
			
	    public interface OnListItemClick{
			void onListItemClick(Category category);
		}
	}
