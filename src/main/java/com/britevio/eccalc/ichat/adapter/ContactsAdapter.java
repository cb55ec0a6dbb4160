/*
 * Lists phone contacts in a RecyclerView with three row kinds. An empty list shows a placeholder;
 * unregistered contacts get a row with a letter section header; registered ones get a row showing
 * friend status. getItemCount and getItemViewType agree that an empty list yields one placeholder
 * row of type 2. Section headers come from letterAt and indexOfLetter, which find the first
 * contact starting with a row's letter. Taps on a row and on its action icon go to the
 * ContactsActionListener given at construction.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.view.CircleImageView;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference and swapped by setContacts. It must be non-null, since its size is read
     * without a check.
     */
    private List<ContactsInfo> contacts;
    private Context context;
    private List<String> letters;
    /**
     * Search start for indexOfLetter, reloaded from LocaleHelper on each call; it stays -1 until
     * the first call.
     */
    private int startIndex = -1;
    private ContactsActionListener listener;

    public ContactsAdapter(List<ContactsInfo> contacts, Context context, ContactsActionListener listener) {
        this.contacts = contacts;
        this.context = context;
        this.listener=listener;
    }

    public void setLetters(List<String> letters) {
        this.letters = letters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Type 2 is the empty-list placeholder, an anonymous holder with no data bound to it.
        if (type == 2) {
            View view = inflater.inflate(R.layout.no_more_data_layout, viewGroup, false);
            return new RecyclerView.ViewHolder(view) {
            };
        } else {
            View view = inflater.inflate(R.layout.local_contacts_item_layout, viewGroup, false);
            return new ContactViewHolder(view);
        }

    }

    public void setContacts(List<ContactsInfo> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int location) {
        // Placeholder holders are skipped, so binding the empty row does nothing.
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            int type = getItemViewType(location);
            // Listeners capture the bind-time location and are reset on each bind because holders
            // are recycled.
            viewHolder.middleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(location);
                }
            });
            switch (type) {
                case 0:
                    viewHolder.categoryView.setVisibility(View.VISIBLE);
                        // A header shows only on the first contact for its letter. Example:
                        // contacts Ann, Amy, Bob with a start index of 0. Location 0 finds index 0
                        // and shows A; location 1 also finds 0 and hides its header; location 2
                        // finds 2 and shows B.
                        if(location == indexOfLetter(letterAt(location))){
                            viewHolder.categoryView.setVisibility(View.VISIBLE);
                            viewHolder.categoryView.setText(contacts.get(location).getFirstLetter());
                        }else{
                            viewHolder.categoryView.setVisibility(View.GONE);
                        }

                        viewHolder.nameView.setText(contacts.get(location).getName());
                        viewHolder.headView.setImageResource(R.drawable.contact_phone_toyou);
                        viewHolder.identifyView.setImageResource(R.drawable.contact_send_message);
                        viewHolder.identifyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onActionClick(location,
                                        contacts.get(location).getRegisterFlag(),
                                        contacts.get(location).getIsFriend());
                            }
                        });
                        String number = contacts.get(location).getNumber();
                        if (letters != null && !TextUtils.isEmpty(number)) {
                            viewHolder.contentView.setText(number);
                        } else {
                            viewHolder.contentView.setText(number);
                        }
                    break;
                // Registered contacts never show a header. The head icon depends on getBusiness;
                // the action icon and text depend on whether isFriend is 1.
                case 1:
                    viewHolder.categoryView.setVisibility(View.GONE);
                    viewHolder.nameView.setText(contacts.get(location).getName());
                    viewHolder.headView.setImageResource(R.drawable.about_2u);
                    if (contacts.get(location).getBusiness()) {
                        viewHolder.headView.setImageResource(R.drawable.contact_invited_register);
                    } else {
                        viewHolder.headView.setImageResource(R.drawable.contact_self_register);
                    }
                    if (contacts.get(location).getIsFriend() == 1) {
                        viewHolder.identifyView.setImageResource(R.drawable.contact_send_toyou_message_image);
                        viewHolder.contentView.setText(InternationalizationHelper.getString("You_are_already_friends"));
                    } else {
                        viewHolder.identifyView.setImageResource(R.drawable.contact_add_friend_toyou);
                        viewHolder.contentView.setText(InternationalizationHelper.getString("Can_be_added_as_a_2U_friend"));
                    }
                    viewHolder.identifyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onActionClick(location,
                                    contacts.get(location).getRegisterFlag(),
                                    contacts.get(location).getIsFriend());
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, so the no-more-data placeholder is drawn.
        if (contacts.size() == 0) {
            return 1;
        } else {
            return contacts.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (contacts.size() == 0)
            return 2;
        // registerFlag 1 selects the registered layout; any other value is type 0.
        if (contacts.get(position).getRegisterFlag() == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the char code of the contact's first-letter string as stored, not uppercased; an
     * empty firstLetter throws.
     */
    public int letterAt(int location){
        return contacts.get(location).getFirstLetter().charAt(0);
    }

    /**
     * Scans from the locale head index to the end for the first contact whose uppercased first
     * letter equals letter, and returns -1 when none does. Rows before the start index are never
     * matched, so they show no header.
     */
    public int indexOfLetter(int  letter) {
        startIndex = LocaleHelper.getLocalHeadIndex(context);

        for(int i = startIndex; i < contacts.size(); i++) {
            if(contacts.get(i).getFirstLetter().toUpperCase().charAt(0) == letter)
                return i;
        }
        return -1;
    }


    /**
     * onActionClick receives the row along with its registerFlag and isFriend values, read at tap
     * time.
     */
    public interface ContactsActionListener {
        void onItemClick(int location);

        void onActionClick(int location , int register , int isFriends);
    }

    /**
     * Holds one contact row's views, found once per inflated item.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        CircleImageView headView;
        TextView nameView;
        TextView contentView;
        CircleImageView identifyView;
        TextView categoryView;
        LinearLayout middleLayout;
        public ContactViewHolder(View itemView) {
            super(itemView);
            headView = (CircleImageView) itemView.findViewById(R.id.user_head_image_view);
            nameView = (TextView) itemView.findViewById(R.id.user_name_view);
            contentView = (TextView) itemView.findViewById(R.id.content_view);
            identifyView = (CircleImageView) itemView.findViewById(R.id.send_identify_view);
            categoryView = (TextView) itemView.findViewById(R.id.catagory_title);
            middleLayout = (LinearLayout) itemView.findViewById(R.id.middle_show_layout);
        }
    }
}
