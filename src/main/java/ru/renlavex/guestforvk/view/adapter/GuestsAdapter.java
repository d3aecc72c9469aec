/*
 * Renders a list of guest visits, where each visit is a map holding an "id" and a "date" in
 * seconds. Each visit is joined with a profile map looked up by that id. getView builds a name, an
 * online status and a formatted date and time. It types them out with an animation on freshly
 * inflated rows and sets them directly on recycled rows. A hide flag switches avatars to a blurred
 * load. The item list is held by reference, so addUsers and setHideInfo change the caller's list
 * as well.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dragankrstic.autotypetextview.AutoTypeTextView;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class GuestsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, String>> items;
    private Map<String, Object> profiles;
    /**
     * When true, avatars load blurred, but the name, status and date are still shown.
     */
    private Boolean isHideInfo = false;

    // конструктор
    public GuestsAdapter(Context context, List<Map<String, String>> guests, Map<String, Object> profiles) {
        ctx = context;
        items = guests;
        this.profiles = profiles;

        if (ctx != null) {
            // Without a context no inflater is created, so getView cannot inflate a new row.
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }


    public GuestsAdapter(Context context, List<Map<String, String>> guests, Map<String, Object> profiles, Boolean isHideInfo) {
        this.isHideInfo = isHideInfo;
        ctx = context;
        items = guests;
        this.profiles = profiles;

        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void setHideInfo(Boolean isHide) {
        isHideInfo = isHide;
        // Copying, clearing and re-adding keeps the same list object in the same order. The only
        // net effect is the change notification, which redraws visible rows with the new flag.
        List<Map<String, String>> buf = new ArrayList<>(items);
        items.clear();
        items.addAll(buf);
        notifyDataSetChanged();
    }

    // кол-во элементов
    public int getCount() {
        return items.size();
    }

    // элемент по позиции
    public Map<String, String> getItem(int position) {
        return items.get(position);
    }

    // id по позиции
    public long getItemId(int position) {
        // The id is the position, so it shifts when items are inserted or removed.
        return position;
    }

    // пункт списка
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isNewItem = false;
        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.item_guest, parent, false);
            isNewItem = true;
        }

        Map<String, String> p = getItem(position);
        String id = p.get("id");


        // The stored date is in seconds and is scaled to milliseconds; for example, "90" becomes
        // 90000.
        Long timeInMillis = ConverterUtil.getLongFromString
                (p.get("date")) * 1000;
        Date date = new Date(timeInMillis);
        String dateToJournal = "";
        String timeToJournal = "";

        try {
            dateToJournal = DateHandler.getDateToJournal(DateHandler.convertDateToString(date));
            timeToJournal = DateHandler.getDigitHourAndMinute(DateHandler.convertDateToString(date));
            dateToJournal = dateToJournal + ", " + timeToJournal;
        } catch (Exception e) {
            e.printStackTrace();
            // If formatting fails, the date text is left empty instead of breaking the row.
            dateToJournal = "";
        }

        Map<String, Object> profile = (Map<String, Object>) profiles.get(id);

        if (profile == null) {
            // A visit whose id has no profile returns the view untouched, so a recycled row keeps
            // the previous guest's text and avatar.
            return view;
        }

        String avaUrl = "";
        String firstName = "";
        String lastName = "";
        String fullName = "";
        String online = "";

        if (profile.get("photo_50") != null) {
            avaUrl = profile.get("photo_50").toString();
        }
        if (profile.get("first_name") != null) {
            firstName = profile.get("first_name").toString();
            fullName = firstName;
        }

        if (profile.get("last_name") != null) {
            lastName = profile.get("last_name").toString();
            // Without a first name, the full name starts with a space before the last name.
            fullName = fullName + " " + lastName;
        }

        if (profile.get("deactivated") != null) {
            // A deactivated profile always shows this fixed label, meaning "unidentified guest",
            // in place of its name.
            fullName = "Неопознанный гость";
        }


        if (profile.get("online") != null
                && ConverterUtil.getIntFromStringDouble(profile.get("online").toString()) == 1) {
            online = "online";
        } else {
            online = "offline";
        }
        RoundedImageView photo = view.findViewById(R.id.avatarIV);
        AutoTypeTextView nameTV = view.findViewById(R.id.nameTV);
        AutoTypeTextView onlineTV = view.findViewById(R.id.onlineTV);
        AutoTypeTextView dateToJournalTV = view.findViewById(R.id.dateTV);

        // Only freshly inflated rows get the typing animation. Recycled rows get plain text, so
        // scrolling does not replay it.
        if (isNewItem) {
            onlineTV.setDecryptionSpeed(1);
            onlineTV.animateDecryption(online);

            dateToJournalTV.setDecryptionSpeed(1);
            dateToJournalTV.animateDecryption(dateToJournal);

            nameTV.setDecryptionSpeed(1);
            nameTV.animateDecryption(fullName);
        } else {
            onlineTV.setText(online);
            dateToJournalTV.setText(dateToJournal);
            nameTV.setText(fullName);
        }


        // With no photo URL nothing is loaded, so a recycled row keeps its earlier avatar image.
        if (!avaUrl.isEmpty()) {
            if (isHideInfo) {
                PicassoCrutch.loadRoundedBlurImage(ctx, avaUrl, photo);
            } else {
                PicassoCrutch.loadRoundedImage(ctx, avaUrl, photo);

            }
        }

        return view;
    }

    /**
     * Cuts the string to len characters, then pads it with spaces to len + 1 characters. For
     * example, "abcdefg" with len 5 gives "abcde " and "abc" gives "abc" plus three spaces.
     */
    public String setNeedSizeString(String oldString, Integer len) {
        String s = oldString;
        if (oldString.length() > len) {
            s = oldString.substring(0, len);
        }
        while (s.length() < len + 1) {
            s = s + " ";
        }
        return s;
    }


    public void setItems(List<Map<String, String>> guests) {
        // Replaces the held reference, so later addUsers calls append to this new list.
        items = guests;
        L.d("delete setItems size = " + guests.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, String>> guests) {
        items.addAll(guests);
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getItems() {
        return items;
    }
}
