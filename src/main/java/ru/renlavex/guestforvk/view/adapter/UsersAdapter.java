/*
 * Fills Android list rows from a list of user maps. getView takes the map for a position and sets
 * the avatar, name, city with age and an online label on a row inflated from the user item layout.
 * The list is held by reference: setUsers swaps it, addUsers appends into it, and each is followed
 * by a redraw notice. The wording of the age depends on the device's default locale. A non-null
 * context is required, because the inflater exists only when one was given.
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
import java.util.Locale;
import java.util.Map;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class UsersAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * Shared with whoever passed it in, and addUsers changes that same list.
     */
    private List<Map<String, Object>> users;

    public UsersAdapter(Context context, List<Map<String, Object>> set) {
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
        // The position doubles as the id, so ids are not stable across setUsers.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when there is no recycled one, and reused rows get every field
        // overwritten below.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_user, parent, false);
        }

        Map<String, Object> u = getUser(position);

        RoundedImageView avatarIV = view.findViewById(R.id.avatarIV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = view.findViewById(R.id.onlineTV);

        String city = "";
        if (u.get("city") != null) {
            // The cast is unchecked, so a "city" value that is not a map throws
            // ClassCastException.
            Map<String, Object> cityMap = (Map<String, Object>) u.get("city");
            if (cityMap.get("title") != null) {
                city = cityMap.get("title").toString();
            }
        }
        cityAndAgeTV.setText(city);

        String name = u.get("first_name") + " " + u.get("last_name");
        nameTV.setText(name);

        // Cuts the shown name to 18 characters plus "...", so a 20-character name shows 21
        // characters.
        if (nameTV.getText().toString().length() > 18) {
            nameTV.setText(nameTV.getText().toString().substring(0,18) + "...");
        }

        if (u.get("bdate") != null) {
            DateFormat dateFormat = new SimpleDateFormat(DateHandler.DATE_FORMAT_VK);
            String bdateS = u.get("bdate").toString();
            Date today = new Date();

            try {
                // Unparsable birth dates are ignored, and the row keeps only the city.
                Date bdate = dateFormat.parse(bdateS);
                int age = DateHandler.getDiffYears(bdate, today);

                // When the default language's display name contains "en", the field is set to the
                // age alone, e.g. "30 years", which replaces any city; otherwise the age is
                // appended after a comma, or shown alone as "30 лет".
                if (Locale.getDefault().getDisplayLanguage().toLowerCase().contains("en")) {
                    cityAndAgeTV.setText(age + " years");
                } else {
                    if (cityAndAgeTV.getText().toString().isEmpty()) {
                        cityAndAgeTV.setText(age + " лет");
                    } else {
                        cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + age + " лет");
                    }
                }
            } catch (ParseException e) {
            }
        }

        // Online values such as "1" or "1.0" both reduce to "1" and show the online label.
        if (u.get("online") != null)
            onlineTV.setText(u.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        else
            onlineTV.setText("");

        if (u.get("photo_50") != null)
            PicassoCrutch.loadRoundedImage(ctx, u.get("photo_50").toString(), avatarIV);
        else
            avatarIV.setImageDrawable(null);

        return view;
    }

    // пользователь по позиции
    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    public String getVkId(int position) {
        // Returns the id as a String via ConverterUtil; a user map without "id" throws
        // NullPointerException.
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        L.d("delete setAppsInfo size = " + users.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, Object>> users) {
        // Grows the held list in place, so the caller that supplied it sees the added users too.
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public  List<Map<String, Object>> getUsers() {
        return users;
    }
}
