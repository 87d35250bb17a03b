/*
 * Shows the members of a multi-user chat room so the user can pick one to @-mention. The choice
 * goes back to the caller with result code 167 and a "name" extra. The room JID comes from the
 * launching intent's data string. Once the service is bound, initData loads the room's moderators
 * and members and builds the list adapter. Picking one's own id only shows a toast; back and both
 * title buttons return an empty name.
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.adapter.AtSelectContactsAdapter;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class AtSelectContacts extends BindServiceActivity {
    private ListView aas_lv_contacts;
    /**
     * Bare JIDs of the room's moderators followed by its members. initData clears it on every
     * call.
     */
    ArrayList<String> user_array = new ArrayList<String>();
    private AtSelectContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_selectcontacts);
        initTitle();
        initViews();
    }

    private void initTitle() {
        LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
        TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
        ImageButton show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
        ImageButton show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);

        show_right_fragment_btn.setVisibility(View.GONE);

        ivTitleName.setText("选择联系人：");

        linear_left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noneReturn();
            }
        });
        show_left_fragment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noneReturn();
            }
        });
    }

    private void initViews() {
        aas_lv_contacts = (ListView) findViewById(R.id.aas_lv_contacts);
        aas_lv_contacts.setOnItemClickListener(itemClickListener);
    }

    /**
     * Loading waits for the service binding, because initData needs mXxService to reach the room.
     */
    @Override
    protected void serviceConnected(ComponentName name, IBinder service) {
        if (mXxService != null) {
            initData();
        }
    }

    @Override
    public void onBackPressed() {
        noneReturn();
    }

    /**
     * Uses the same result code as a real pick, but with "name" set to an empty string, so the
     * caller tells the two cases apart by the name.
     */
    private void noneReturn() {
        Intent intent = new Intent();
        intent.putExtra("name", "");
        setResult(167, intent);
        finish();
    }

    private void initData() {
        user_array.clear();
        String mWithJabberID = getIntent().getDataString();
        // The room is looked up by the part of the data string before the first "@".
        MultiUserChat mu = mXxService.getRoomConnect(mWithJabberID.split("@")[0], "");
        try {
            Collection<Occupant> moderatorList = mu.getModerators();
            if (moderatorList != null) {
                for (Occupant occupant : moderatorList) {
                    // Occupant JIDs are cut at "/" to drop the resource part, leaving a bare JID
                    // like the member entries.
                    user_array.add(occupant.getJid().split("/")[0]);
                }
            }
            Collection<Affiliate> memberList = mu.getMembers();
            if (memberList != null) {
                for (Affiliate member : memberList) {
                    user_array.add(member.getJid());
                }
            }
        } catch (Exception e) {
        }
        // With no entries no adapter is set, and item clicks then do nothing because adapter stays
        // null.
        if (user_array.size() != 0) {
            adapter = new AtSelectContactsAdapter(this, user_array, now_id, nowEntity.getP5222());
            aas_lv_contacts.setAdapter(adapter);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null) {
                String name = adapter.getItem(position).toString();
                // Comparing against now_id keeps the user from @-mentioning themselves.
                if (name.equals(now_id)) {
                    Toast.makeText(AtSelectContacts.this, "不可以@自己噢！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("name", name);
                    setResult(167, intent);
                    finish();
                }
            }
        }
    };
}
