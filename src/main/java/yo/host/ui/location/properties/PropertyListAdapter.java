package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.ui.ListItem;

import yo.app.R;

/**
 * Rows of a property list: the item's title over its summary, which may hold HTML such as
 * &lt;b&gt;. Each row view is tagged with its ListItem.
 */
public class PropertyListAdapter extends BaseAdapter {
	private Context context;
	private int layoutId;
	private List<ListItem> items;

	/**
	 * layoutId is the row layout, with a title and a summary TextView.
	 */
	public PropertyListAdapter(Context context, int layoutId, List<ListItem> items) {
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they don't stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// A recycled row is reused as is, so every field below is set again on each call.
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		ListItem item = items.get(position);
		// Click handlers can read the row's ListItem from the tag.
		view.setTag(item);
		((TextView) view.findViewById(R.id.title)).setText(item.title);
		TextView summaryView = (TextView) view.findViewById(R.id.summary);
		// A null summary gives empty text and a hidden view, so a recycled row never shows another
		// item's summary.
		summaryView.setText(item.summary == null ? "" : Html.fromHtml(item.summary));
		summaryView.setVisibility(item.summary == null ? View.GONE : View.VISIBLE);
		return view;
	}
}
