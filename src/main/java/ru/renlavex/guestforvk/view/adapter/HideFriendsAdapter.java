/*
 * Turns a list of user maps into rows of an Android list. getView reads one map per position and
 * fills the row's avatar, name, city-and-age and online fields, and it hides the push-history
 * label. The list is kept by reference and shared with the caller: setUsers replaces it, addUsers
 * appends to it, and each then tells the attached view to redraw. Position-based helpers read the
 * id, full name and domain from the same list. A non-null context is needed, because the inflater
 * is only created from one.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class HideFriendsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * Backing list that every lookup indexes directly, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    private List<Map<String, Object>> users;

    public HideFriendsAdapter(Context context, List<Map<String, Object>> set) {
        ctx = context;
        users = set;
        if (ctx != null) {
            // Stays null when the context is null, and getView then fails on the first row it has
            // to inflate.
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return users.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return users.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list is replaced or reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its previous texts, so each field below is set again on every call.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_guest_raiting, parent, false);
        }

        Map<String, Object> u = getUser(position);

        RoundedImageView avatarIV = view.findViewById(R.id.avatarIV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = view.findViewById(R.id.onlineTV);
        TextView historyPushTV = view.findViewById(R.id.historyPushTV);
        historyPushTV.setVisibility(View.GONE);

        String city = "";
        if (u.get("city") != null) {
            // The "city" value is cast to a map without a check, so any other type throws
            // ClassCastException here.
            Map<String, Object> cityMap = (Map<String, Object>) u.get("city");
            if (cityMap.get("title") != null) {
                city = cityMap.get("title").toString();
            }
        }
        cityAndAgeTV.setText(city);

        // String concatenation renders a missing name key as the text "null".
        String name = u.get("first_name") + " " + u.get("last_name");
        nameTV.setText(name);

        // Names longer than 18 characters are cut, so a 22-character name shows its first 18
        // characters plus "...", 21 in all.
        if (nameTV.getText().toString().length() > 18) {
            nameTV.setText(nameTV.getText().toString().substring(0,18) + "...");
        }

        if (u.get("bdate") != null) {
            DateFormat dateFormat = new SimpleDateFormat(DateHandler.DATE_FORMAT_VK);
            String bdateS = u.get("bdate").toString();
            Date today = new Date();
            try {
                // A birth date that does not match the pattern is skipped silently, and the field
                // keeps only the city.
                Date bdate = dateFormat.parse(bdateS);
                int age = DateHandler.getDiffYears(bdate, today);

                // The age follows the city after a comma, so city "Kazan" and age 30 give "Kazan,
                // 30 лет"; without a city the field shows only "30 лет".
                if (cityAndAgeTV.getText().toString().isEmpty()) {
                    cityAndAgeTV.setText(age + " лет");
                } else {
                    cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + age + " лет");
                }
            } catch (ParseException e) {
            }
        }

        // The value may arrive as a double: "1.0" becomes "1" once ".0" is removed and counts as
        // online, while any other value shows nothing.
        if (u.get("online") != null)
            onlineTV.setText(u.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        else
            onlineTV.setText("");

        if (u.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, u.get("photo_50").toString(), avatarIV);
        }
        return view;
    }

    // пользователь по позиции
    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    public String getVkId(int position) {
        // Passes the text of the "id" value through ConverterUtil and joins the result to an empty
        // string to return a String; a map without "id" throws NullPointerException.
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }


    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        L.d("delete setUsers size = " + users.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, Object>> users) {
        // Appends into the list object already held, which is the same list the caller passed in
        // earlier.
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public  List<Map<String, Object>> getUsers() {
        return users;
    }

    public String getUserName(int position) {
        // Missing name keys appear as "null" in the joined text.
        return users.get(position).get(Define.VkUser.first_name) + " " + users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position) {
        // A user without a domain value throws NullPointerException at toString.
        return users.get(position).get(Define.VkUser.domain).toString();
    }
}
