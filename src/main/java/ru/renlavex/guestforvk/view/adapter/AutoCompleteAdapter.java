/*
 * Holds a list of Address results supplied through setData and shows each one as a single text row
 * in an AutoCompleteTextView dropdown. Its filter does not match against the typed text. It
 * reports the current list back, so the suggestions shown are whatever setData last stored.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.renlavex.guestforvk.R;

// Адаптер для  AutoCompleteTextView
public class AutoCompleteAdapter extends BaseAdapter implements android.widget.Filterable {

	public AutoCompleteAdapter(Context context) {
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private final LayoutInflater lInflater;
	/**
	 * setData replaces this reference rather than copying it. It starts empty, so getCount is 0
	 * until data arrives.
	 */
	private List<Address> mData = new ArrayList<>();

	public int getCount() {
		return mData.size();
	}

	public String getItem(int position) {
		return (mData.get(position).getMaxAddressLineIndex() > 0 ? mData.get(position).getAddressLine(1) + ", " : "")
				+ mData.get(position).getAddressLine(0);
	}

	public Address getItemAddress(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = lInflater.inflate(R.layout.auto_complete_item, parent, false);

		}

        TextView tv = view.findViewById(R.id.textTV);
		tv.setText(getItem(position));

		return view;
	}

	@Override
	public android.widget.Filter getFilter() {
		android.widget.Filter filter = new android.widget.Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence cons) {
				// return a filter results object
				FilterResults results = new FilterResults();
				if (cons != null) {
					// Any non-null constraint returns the whole current list. A null constraint
					// leaves count at 0, which makes publishResults invalidate the view.
					results.values = mData;
					results.count = mData.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence cons,
					FilterResults results) {
				// this is the UI thread - notify the new data
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	public void setData(List<Address> data) {
		mData = data;
	}

}
