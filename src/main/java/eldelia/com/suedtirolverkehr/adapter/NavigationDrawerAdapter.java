/*
 * Builds the rows of a navigation drawer list from parallel arrays indexed by row position:
 * category labels, their visibility values, titles and icon resource ids. The length of `titles`
 * sets the row count, so each other array must hold at least that many entries. The first element
 * of the caller-supplied `selectedposition` array marks the highlighted row. The adapter stores a
 * reference to that array rather than a copy, so a value the caller writes into it is picked up
 * the next time getView runs.
 */
package eldelia.com.suedtirolverkehr.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eldelia.com.suedtirolverkehr.R;

public class NavigationDrawerAdapter extends BaseAdapter {

	private Context context;
	private int[] images;
	/**
	 * Passed straight to setVisibility, so each entry must be a View visibility constant such as
	 * VISIBLE or GONE.
	 */
	private int[] categories_visible;
	private String[] titles;
	private String[] categories;
	/**
	 * Only element 0 is read; it holds the highlighted position.
	 */
	private int[] selectedposition;
	LayoutInflater inflater;

	private class ViewHolder {
		TextView tvCategory;
		TextView tvTitle;
		ImageView ivIcon;
		ImageView ivCheck;
	}

	public NavigationDrawerAdapter(Context context, String[] categories, int[] cat_visible, String[] titles, int[] images, int[] selectedposition) {
		this.context = context;
		this.titles = titles;
		this.categories = categories;
		this.categories_visible = cat_visible;
		this.images = images;
		inflater = LayoutInflater.from(this.context);
		this.selectedposition = selectedposition;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mViewHolder;

		// The holder is attached as the view's tag, so a recycled view hands back the same holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.navigation_list, null);
			mViewHolder = new ViewHolder();
			convertView.setTag(mViewHolder);

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.tvCategory = (TextView) convertView.findViewById(R.id.nv_category);
		mViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.nv_title);
		mViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.nv_icon);
		mViewHolder.ivCheck = (ImageView) convertView.findViewById(R.id.nv_check);

		mViewHolder.tvCategory.setText(categories[position]);
		mViewHolder.tvCategory.setVisibility(categories_visible[position]);
		mViewHolder.tvTitle.setText(titles[position]);
		mViewHolder.ivIcon.setImageResource(images[position]);

		// Both branches set all three colours, because a recycled view keeps whatever colours its
		// previous row left. For example, with `selectedposition` {2}, row 2 gets the selected
		// colours and every other row is reset to a transparent background.
		if (position == selectedposition[0]) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.navigation_background_selcted));
			mViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.navigation_text_selcted));
			mViewHolder.ivCheck.setBackgroundColor(context.getResources().getColor(R.color.navigation_text_selcted));
		}
		else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
			mViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.navigation_text));
			mViewHolder.ivCheck.setBackgroundColor(context.getResources().getColor(R.color.navigation_background));
		}

		return convertView;
	}

}
