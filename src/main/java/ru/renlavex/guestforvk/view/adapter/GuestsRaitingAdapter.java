/*
 * Lists users, each a map of fields such as names, city, birth date, online flag and photo, ranked
 * by the size of their entry in a separate liked map keyed by user id. setLikedList must run
 * before rows are drawn or ids are read. It stores the map, writes each user's list size and
 * integer id into that user's map, and sorts the users so the largest size comes first. getView
 * then looks up the same map by id to show the count. It also builds a city/age line and an online
 * label, both of which depend on the device's display language.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class GuestsRaitingAdapter extends BaseAdapter {

	private List<Map<String, Object>> users;
	/**
	 * Keyed by the user id passed through getIntFromStringDouble and turned back into a string.
	 */
	private Map<String, ArrayList<String>> likedList;

	private Context ctx;
	private LayoutInflater lInflater;

	public static final String SIZE_LIKED = "ITEM_SIZE";
	public static final String LIKED_USER_ID = "ITEM_TITLE";

	// конструктор
	public GuestsRaitingAdapter(Context context, List<Map<String, Object>> users) {
		ctx = context;
		this.users = users;

		if (ctx != null) {
			lInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	// кол-во элементов
	public int getCount() {
		return users.size();
	}

	// элемент по позиции
	public Map<String, Object> getItem(int position) {
		return users.get(position);
	}

	// id по позиции
	public long getItemId(int position) {
		return position;
	}

	// пункт списка
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = lInflater.inflate(R.layout.item_guest_raiting, parent, false);
		}

		Map<String, Object> u = getUser(position);
		RoundedImageView avatarRI = view.findViewById(R.id.avatarIV);

		TextView nameTV = view.findViewById(R.id.nameTV);
		TextView cityTV = view.findViewById(R.id.cityAndAgeTV);
		TextView onlineTv = view.findViewById(R.id.onlineTV);
		TextView likedCountTV = view.findViewById(R.id.historyPushTV);

		// The key is built the same way as in setLikedList and getLikedByPosition, so all three
		// find the same list.
		ArrayList<String> likedListOfId = likedList.get(""
				+ ConverterUtil.getIntFromStringDouble(u.get("id").toString()));

		Integer size = likedListOfId.size();
		if (size == null) {
			likedCountTV.setVisibility(View.GONE);
			likedCountTV.setText("0");
		} else {
			likedCountTV.setVisibility(View.VISIBLE);
			String s = "" + size;
			likedCountTV.setText(s);
		}

		String cityStr = "";
		if (u.get("city") != null) {
			Map<String, Object> city = ((Map<String, Object>) u.get("city"));
			if (city.get("title") != null) {
				cityStr = city.get("title").toString();
			}
		}

		// The city title is set first. The age step below may append to it, or replace it under an
		// English display language.
		cityTV.setText(cityStr);

		String name = u.get("first_name") + " " + u.get("last_name");
		nameTV.setText(name);

		// Names longer than 18 characters are cut to 18 and followed by "...", so a 25-character
		// name shows as 21 characters.
		if (nameTV.getText().toString().length() > 18) {
			String deltaName = nameTV.getText().toString().substring(0, 18);
			nameTV.setText(deltaName + "...");
		}

		if (u.get("bdate") != null) {
			SimpleDateFormat formatter = new SimpleDateFormat(DateHandler.DATE_FORMAT_VK);
			String dateString = u.get("bdate").toString();
			Date firstDate = new Date();

			Date secondDate = null;
			try {
				secondDate = formatter.parse(dateString);
				int diffYears = DateHandler.getDiffYears(secondDate, firstDate);
				// Under an English display language the line becomes the age alone, such as "30
				// years", dropping the city. Otherwise the age is appended as ", 30 лет", or
				// stands alone when no city was set.
				if (Locale.getDefault().getDisplayLanguage().toLowerCase().contains("en")){
					cityTV.setText(diffYears + " years");
				} else {
					if (cityTV.getText().toString().isEmpty()) {
						cityTV.setText(diffYears + " лет");
					} else {
						cityTV.setText(cityTV.getText() + ", " + diffYears + " лет");
					}
				}
			} catch (ParseException e) {
			}
		}

		// The online label is shown only when the display language is not English.
		if (Locale.getDefault().getDisplayLanguage().toLowerCase().contains("en")){
			onlineTv.setText("");
		} else {
			if (u.get("online") != null) {
				// Removing ".0" lets a value stored as "1.0" match "1". The label shown then means
				// "online".
				String onlineStr = u.get("online").toString().replace(".0", "");
				if (onlineStr.equals("1")) {
					onlineStr = "В сети";
				} else {
					onlineStr = "";
				}
				onlineTv.setText(onlineStr);
			} else {
				onlineTv.setText("");
			}
		}

		// With no photo, no image is loaded, so a recycled row keeps its earlier avatar.
		if (u.get("photo_50") != null) {
			String photoStr = u.get("photo_50").toString();
			PicassoCrutch.loadRoundedImage(ctx, photoStr, avatarRI);
		}

		return view;
	}

	Map<String, Object> getUser(int position){
		return getItem(position);
	}

	public String getVkId(int position) {
		// Uses the same integer-string conversion as the liked map keys.
		String vkId = "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
		return vkId;
	}


	public void setUsers(List<Map<String, Object>> users) {
		this.users = users;
		L.d("delete setUsers size = " + this.users.size());
		notifyDataSetChanged();
	}

	public void addUsers(List<Map<String, Object>> mlistUsers) {
		users.addAll(mlistUsers);
		notifyDataSetChanged();
	}

	public List<Map<String, Object>> getUsers() {
		return users;
	}

	public String getUserName(int position) {
		return users.get(position).get(Define.VkUser.first_name) + " "
				+ users.get(position).get(Define.VkUser.last_name);
	}

	public String getDomain(int position) {
		// The user map must contain a domain value, because toString is called on it directly.
		String domain = users.get(position).get(Define.VkUser.domain).toString();
		return domain;
	}

	public void setLikedList(Map<String, ArrayList<String>> likedList) {
		this.likedList = likedList;
		// Stores the liked list size and the integer id in each user's own map. Both the sort
		// below and getUserId depend on this running first.
		for (Map<String, Object> user : users) {
			Integer size = likedList.get(""
					+ ConverterUtil.getIntFromStringDouble(user.get("id").toString())).size();
			user.put(SIZE_LIKED, size);
			Integer userId = ConverterUtil.getIntFromStringDouble(user.get("id").toString());
			user.put(LIKED_USER_ID, userId);
		}

		//Used to sort
		Collections.sort(users, new SizeComparator());

	}

	/**
	 * Orders users by SIZE_LIKED in descending order. Sizes 3, 7, 5 sort as 7, 5, 3, and equal
	 * sizes compare as 0.
	 */
	class SizeComparator implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> o1, Map<String, Object> o2) {
			int i = 0;

			if ((Integer) o1.get(SIZE_LIKED) < (Integer) o2.get(SIZE_LIKED)) {
				i = 1;
			} else if (((Integer) o1.get(SIZE_LIKED)).intValue() == ((Integer) o2.get(SIZE_LIKED)).intValue()) {
				i = 0;
			} else {
				i = -1;
			}

			return i;
		}
	}

	public ArrayList<String> getLikedByPosition(int position) {
		return likedList.get(""
				+ ConverterUtil.getIntFromStringDouble(users.get(position).get("id").toString()));
	}

	public String getUserId(int position) {
		// Reads the id stored by setLikedList rather than the raw "id" field, so it fails on users
		// that setLikedList has not processed.
		return users.get(position).get(LIKED_USER_ID).toString();
	}




}
