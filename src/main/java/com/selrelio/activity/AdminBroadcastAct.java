/*
 * Lets the user pick contacts and send them all the same text message. The add-roster button
 * starts BroadcastSelectedAct for a result. A reply with result code 1 replaces names with its
 * "roster_list". display() then shows the count and the display names, and adorn() colours each
 * name. Sending needs at least one selected JID, non-blank text and a bound service (mXxService).
 * Each JID then gets its own sendMessage call.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.ClearEditText;
import com.selrelio.util.IdEntityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdminBroadcastAct extends BindServiceActivity implements View.OnClickListener {

    private TextView aav_tv_count;
    private TextView aab_tv_roster;
    private Button aab_btn_addroster;
    private Button aab_btn_send;
    /**
     * Selected JIDs. It starts empty, so sending is refused until a selection arrives.
     * onActivityResult replaces the whole list rather than merging into it.
     */
    ArrayList<String> names = new ArrayList<String>();
    private ClearEditText aab_cet_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_broadcast);
        initViews();
    }

    private ImageView show_right_fragment_btn;

    private TextView ivTitleName;
    private LinearLayout linear_left_btn;
    private ImageButton show_left_fragment_btn;


    private void initViews() {
        initTitle();
        aav_tv_count = (TextView) findViewById(R.id.aav_tv_count);
        aab_tv_roster = (TextView) findViewById(R.id.aab_tv_roster);
        aab_btn_addroster = (Button) findViewById(R.id.aab_btn_addroster);
        aab_btn_send = (Button) findViewById(R.id.aab_btn_send);
        aab_cet_content = (ClearEditText) findViewById(R.id.aab_cet_content);
        aab_btn_addroster.setOnClickListener(this);
        aab_btn_send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aab_btn_addroster:
                // Request code 0 here is the one onActivityResult checks. The current user entity
                // goes along under "now_user".
                Intent BroadCastIntent = new Intent(AdminBroadcastAct.this, BroadcastSelectedAct.class);
                BroadCastIntent.putExtra("now_user", nowEntity);
                startActivityForResult(BroadCastIntent, 0);
                break;
            case R.id.aab_btn_send:
                sendBroad();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: selection, then text, then connection. Only the first failing one is
     * reported.
     */
    private void sendBroad() {
        if (names.size() == 0) {
            Toast.makeText(AdminBroadcastAct.this, "请选择需要广播的联系人……", Toast.LENGTH_SHORT).show();
        } else {
            // The text is trimmed, so input made only of spaces counts as empty.
            String msg = aab_cet_content.getText().toString().trim();
            if (TextUtils.isEmpty(msg)) {
                Toast.makeText(AdminBroadcastAct.this, "请输入需要广播的内容……", Toast.LENGTH_SHORT).show();
            } else {
                // A null mXxService means the service is not bound, so nothing is sent and the
                // user is asked to retry.
                if (mXxService != null) {
                    // One message per JID, all with the same text.
                    for (String jid : names) {
                        mXxService.sendMessage(jid, msg, false);
                    }
                    Toast.makeText(AdminBroadcastAct.this, "已广播成功！", Toast.LENGTH_SHORT).show();
                    // Only the input is cleared; names stays, so the same contacts can be messaged
                    // again.
                    aab_cet_content.setText("");
                } else {
                    Toast.makeText(AdminBroadcastAct.this, "与服务器断开连接，请重试……", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 is taken. Any other reply, such as backing out, leaves the current
        // selection untouched.
        if (requestCode == 0 && resultCode == 1) {
            if (data == null) {
                return;
            }
            if (data.getExtras() == null) {
                return;
            }
            // getStringArrayList gives null when the key is absent; display() then does nothing.
            names = data.getExtras().getStringArrayList("roster_list");
            display();
        }
    }

    /**
     * A non-empty list sets the button to "modify", shows the count and joins the resolved names
     * with single spaces. An empty list resets all three views.
     */
    private void display() {
        if (names != null) {
            if (names.size() != 0) {
                aab_btn_addroster.setText("修改联系人");
                aav_tv_count.setText("已选：" + names.size() + " 联系人");
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < names.size(); i++) {
                    if (i != 0) {
                        sb.append(" ");
                    }
                    // Each JID is turned into a display name through IdEntityUtil with
                    // nowEntity.getP5222().
                    sb.append(IdEntityUtil.getdisplayNameByJid(getContentResolver(), names.get(i), nowEntity.getP5222()));
                }
                aab_tv_roster.setText(sb.toString());
                adorn();
            } else {
                aab_btn_addroster.setText("添加联系人");
                aab_tv_roster.setText("");
                aav_tv_count.setText("已选：0 联系人");
            }
        }
    }

    /**
     * Colours the space-separated names with a cycle of five colours, starting from a random one;
     * the spaces stay uncoloured. Example: "Ann Bob Cy" has spaces at 3 and 7. With a start tag of
     * 4, [0,3) is magenta, the tag wraps to 0 so [4,7) is red, and the tail [8,10) is blue. A name
     * that itself contains a space is coloured as two segments.
     */
    private void adorn() {
        String str = aab_tv_roster.getText().toString();
        if (TextUtils.isEmpty(str)) {
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(aab_tv_roster.getText().toString());
        ForegroundColorSpan span;
        List<Integer> list = getSpit(str);
        // 随机色
        Random random = new Random();
        // nextInt(5) yields 0 to 4, the same range getColor_2 maps.
        int colorTag = random.nextInt(5);
        // No space means a single name, so the whole string gets one colour.
        if (list.size() == 0) {
            span = getColor_2(colorTag);
            builder.setSpan(span, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (list.size() >= 1) {
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    span = getColor_2(colorTag);
                    builder.setSpan(span, 0, list.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    span = getColor_2(colorTag);
                    builder.setSpan(span, list.get(i - 1) + 1, list.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The tag advances after each segment and wraps from 5 back to 0.
                colorTag++;
                if (colorTag == 5) {
                    colorTag = 0;
                }
            }
            span = getColor_2(colorTag);
            // The segment after the last space runs to the end of the string.
            builder.setSpan(span, list.get(list.size() - 1) + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        aab_tv_roster.setText(builder);
    }

    /**
     * Returns the index of every space character, in ascending order. adorn() uses these as
     * segment boundaries.
     */
    private List<Integer> getSpit(String str) {
        List<Integer> tmp = new ArrayList<Integer>();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                tmp.add(i);
            }
        }
        return tmp;
    }

    /**
     * 0 gives red, 1 blue, 2 green and 3 cyan; any other value, including 4, gives magenta.
     */
    private ForegroundColorSpan getColor_2(int num) {
        ForegroundColorSpan span;
        switch (num) {
            case 0:
                span = new ForegroundColorSpan(Color.rgb(255, 0, 0));
                break;
            case 1:
                span = new ForegroundColorSpan(Color.rgb(0, 0, 255));
                break;
            case 2:
                span = new ForegroundColorSpan(Color.rgb(0, 255, 0));
                break;
            case 3:
                span = new ForegroundColorSpan(Color.rgb(0, 255, 255));
                break;
            default:
                span = new ForegroundColorSpan(Color.rgb(255, 0, 255));
                break;
        }
        return span;
    }

    /**
     * The right-hand title button is hidden. Both left-hand controls close the screen.
     */
    private void initTitle() {
        linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
        ivTitleName = (TextView) findViewById(R.id.ivTitleName);
        show_right_fragment_btn = (ImageView) findViewById(R.id.show_right_fragment_btn);
        show_right_fragment_btn.setVisibility(View.GONE);


        ivTitleName.setText("私信通 —— 广播");

        linear_left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
        show_left_fragment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
