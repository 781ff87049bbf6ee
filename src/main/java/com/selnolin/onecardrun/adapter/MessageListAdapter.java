/*
 * Lists order-related messages, each row showing title, date, a small image, shop name and body
 * text taken from one Message in datas. The holder caches the five child views once per row view,
 * initItemData fills them for the position, and tapping a row opens OrderDetailActivity for the
 * message's target.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.OrderDetailActivity;
import com.selnolin.onecardrun.domin.Message;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.utils.JustGlide;

import java.util.List;

public class MessageListAdapter extends MyBaseAdapter<Message> {

    public MessageListAdapter(Context ctx, List<Message> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new MessageViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

        messageViewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
        messageViewHolder.tv_date = (TextView) view.findViewById(R.id.tv_date);
        messageViewHolder.iv_img = (ImageView) view.findViewById(R.id.iv_img);
        messageViewHolder.tv_store_title = (TextView) view.findViewById(R.id.tv_store_title);
        messageViewHolder.tv_reason = (TextView) view.findViewById(R.id.tv_reason);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

        // Declared final so the click listener below can read this row's message when it is
        // tapped.
        final Message message = datas.get(position);

        messageViewHolder.tv_title.setText(message.title);
        messageViewHolder.tv_date.setText(message.date);

        // The image goes through JustGlide, while all text fields are set straight from the
        // message.
        JustGlide.justGlide(ctx, message.smallUrl, messageViewHolder.iv_img);
        messageViewHolder.tv_store_title.setText(message.shopName);

        messageViewHolder.tv_reason.setText(message.content);

        // The listener is set on the whole row and replaced on each bind, so a reused row opens
        // the message it currently shows.
        messageViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target id travels as the "id" extra; no result is expected back.
                ctx.startActivity(new Intent(ctx, OrderDetailActivity.class).putExtra("id", message.targetId));
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_order_message, null);
    }

    class MessageViewHolder extends BaseViewHolder {
        TextView tv_title;
        TextView tv_date;

        ImageView iv_img;
        TextView tv_store_title;
        TextView tv_reason;
    }
}
