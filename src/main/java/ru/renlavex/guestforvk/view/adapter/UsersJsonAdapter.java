/*
 * Shows a JSON array of users in an Android list, with each row filled with a user name, the "pk"
 * value, and an avatar loaded from a picture URL. getItem accepts elements that either wrap the
 * user under "user" or are the user object themselves. getView reads its fields from whatever
 * getItem returns. setUsers replaces the array and asks the view to redraw.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class UsersJsonAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * Array of user entries whose length getCount reports, so it must be non-null before the list
     * asks for rows.
     */
    private JSONArray users;

    public UsersJsonAdapter(Context context, JSONArray set) {
        ctx = context;
        users = set;

        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return users.length();
    }

    // элемент по позиции: вложенный "user", иначе сам элемент, иначе пустой объект
    @Override
    public JSONObject getItem(int position) {
        try {
            return users.getJSONObject(position).getJSONObject("user");
        } catch (JSONException e) {
        }
        try {
            return users.getJSONObject(position);
        } catch (JSONException e) {
        }
        // Also reached for positions outside the array, because getJSONObject reports those with
        // JSONException, so such a row shows empty fields.
        return new JSONObject();
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Ids are positions and change when the array is replaced.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_user, parent, false);
        }

        JSONObject u = getUser(position);

        RoundedImageView avatarIV = view.findViewById(R.id.avatarIV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = view.findViewById(R.id.onlineTV);

        // Each field has its own try, so a missing key empties only that field. "pk" is shown in the
        // city-and-age field.
        try {
            // getString also turns a numeric "pk" into text.
            cityAndAgeTV.setText(u.getString("pk"));
        } catch (JSONException e) {
            e.printStackTrace();
            cityAndAgeTV.setText("");
        }
        try {
            nameTV.setText(u.getString("username"));
        } catch (JSONException e) {
            e.printStackTrace();
            nameTV.setText("");
        }

        try {
            // A missing URL key throws before any loading starts, and the catch below clears the
            // avatar so a recycled row shows none.
            if (u.getString("profile_pic_url") != null)
                PicassoCrutch.loadRoundedImage(ctx, u.getString("profile_pic_url"), avatarIV);
        } catch (JSONException e) {
            e.printStackTrace();
            avatarIV.setImageDrawable(null);
        }

        return view;
    }

    // пользователь по позиции
    JSONObject getUser(int position) {
        return getItem(position);
    }

    public void setUsers(JSONArray users) {
        // A null array throws at the logging line below, before any redraw.
        this.users = users;
        L.d("delete setAppsInfo size = " + users.length());
        notifyDataSetChanged();
    }

    public  JSONArray getUsers() {
        return users;
    }
}
