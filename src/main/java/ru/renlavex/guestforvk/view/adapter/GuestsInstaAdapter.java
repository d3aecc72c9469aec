/*
 * Renders guest entries whose display data lives in the item map itself: "createDate" in seconds,
 * "photoURL", "fullName" and "userName". getView formats the date, types the fields out with an
 * animation on freshly inflated rows, and sets them directly on recycled rows. When the hide flag
 * is on and a photo is present, the avatar loads blurred and the name fields are replaced. The
 * list is held by reference, so addUsers and setHideInfo act on the caller's list object.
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

public class GuestsInstaAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, String>> items;
    private Boolean isHideInfo = false;

    // конструктор
    public GuestsInstaAdapter(Context context, List<Map<String, String>> guests) {
        ctx = context;
        items = guests;

        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }


    public GuestsInstaAdapter(Context context, List<Map<String, String>> guests, Boolean isHideInfo) {
        this.isHideInfo = isHideInfo;
        ctx = context;
        items = guests;

        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void setHideInfo(Boolean isHide) {
        // Copying, clearing and re-adding leaves the same contents in the same list object. The
        // only net effect is the change notification, which redraws rows with the new flag.
        isHideInfo = isHide;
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

        Long timeInMillis = ConverterUtil.getLongFromString
                (p.get("createDate").toString()) * 1000;



        Date date = new Date(timeInMillis);


        String dateToJournal = "";


        try {
            dateToJournal = DateHandler.getDateToJournal(DateHandler.convertDateToString(date));
        } catch (Exception e) {
            // If formatting fails, the date text stays empty. Only the date is shown here, with no
            // time of day appended.
            e.printStackTrace();
        }

        String avaUrl = "";
        String fullName= "";
        String userName= "";


        if (p.get("photoURL") != null) {
            avaUrl = p.get("photoURL").toString();
        }
        if (p.get("fullName") != null) {
            fullName = p.get("fullName").toString();
        }

        if (p.get("userName") != null) {
            userName = p.get("userName").toString();
        }



        RoundedImageView photo = view.findViewById(R.id.avatarIV);
        AutoTypeTextView nameTV = view.findViewById(R.id.nameTV);
        AutoTypeTextView onlineTV = view.findViewById(R.id.onlineTV);
        AutoTypeTextView dateToJournalTV = view.findViewById(R.id.dateTV);

        if (isNewItem) {
            onlineTV.setDecryptionSpeed(1);
            // The user name is placed in the row view that the shared guest layout uses for
            // status.
            onlineTV.animateDecryption(userName);

            dateToJournalTV.setDecryptionSpeed(1);
            dateToJournalTV.animateDecryption(dateToJournal);

            nameTV.setDecryptionSpeed(1);
            nameTV.animateDecryption(fullName);
        } else {
            onlineTV.setText(userName);
            dateToJournalTV.setText(dateToJournal);
            nameTV.setText(fullName);
        }


        if (!avaUrl.isEmpty()) {
            // Hiding depends on having a photo URL. An entry without one shows its real name and
            // user name even when the flag is on.
            if (isHideInfo) {
                PicassoCrutch.loadRoundedBlurImage(ctx, avaUrl, photo);
                // These plain setText calls run after the text was set above. The row ends with an
                // empty user name and "Гость" (Guest) as its name.
                onlineTV.setText("");
                nameTV.setText("Гость");
            } else {
                PicassoCrutch.loadRoundedImage(ctx, avaUrl, photo);

            }
        }

        return view;
    }

    /**
     * Cuts the string to len characters and pads it with spaces to len + 1; for example, "abc"
     * with len 2 gives "ab ".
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
        // Appends to the held list, which is the caller's list object, and then redraws.
        items.addAll(guests);
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getItems() {
        return items;
    }
}
