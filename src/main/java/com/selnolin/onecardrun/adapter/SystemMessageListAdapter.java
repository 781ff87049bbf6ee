/*
 * Binds a list of Message records to rows that show a title, a date and an unread marker, and
 * opens the message detail screen when a row is tapped. The base adapter calls createViewHolder
 * and initItemView to look up a row's views once, then calls initItemData on each bind to fill
 * them from datas at position i. Tapping a row sets the record's read flag in memory, so the
 * marker stays hidden on later binds of the same record.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.mine.MessageDetailActivity;
import com.selnolin.onecardrun.domin.Message;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class SystemMessageListAdapter extends MyBaseAdapter<Message>{

	public SystemMessageListAdapter(Context ctx, List<Message> datas) {
		super(ctx, datas);
	}

	@Override
	public BaseViewHolder createViewHolder() {
		return new MessageViewHolder();
	}

	@Override
	public void initItemView(BaseViewHolder holder, View contentView) {
		MessageViewHolder viewHolder = (MessageViewHolder) holder;
		viewHolder.tv_msgtitle = (TextView) contentView.findViewById(R.id.tv_msgtitle);
		viewHolder.iv_read = (ImageView) contentView.findViewById(R.id.iv_read);
		viewHolder.tv_date = (TextView) contentView.findViewById(R.id.tv_date);
	}

	@Override
	public void initItemData(BaseViewHolder holder, final int i) {
		MessageViewHolder viewHolder = (MessageViewHolder) holder;
		final Message bean = datas.get(i);
		viewHolder.tv_msgtitle.setText(bean.title);
		// Only the first ten characters of the date are shown, so a 16-character value is cut to
		// 10. Values of ten characters or fewer are shown whole.
		if (bean.date.length()>10){
			viewHolder.tv_date.setText(bean.date.substring(0,10));
		} else {
			viewHolder.tv_date.setText(bean.date);
		}
		// Unread rows show the marker. INVISIBLE rather than GONE keeps the marker's space, so the
		// row's layout does not shift once it is read.
		viewHolder.iv_read.setVisibility(bean.read ? View.INVISIBLE : View.VISIBLE);
		// The listener is replaced on every bind, so a reused row always opens the record it is
		// currently showing.
		viewHolder.convertView.setOnClickListener(v -> {
			bean.read=true;
			viewHolder.iv_read.setVisibility(bean.read ? View.INVISIBLE : View.VISIBLE);
			ctx.startActivity(new Intent(ctx,MessageDetailActivity.class)
			.putExtra("type","消息详情")
			.putExtra("id",datas.get(i).id)
			.putExtra("title",datas.get(i).title));
		});
	}

	@Override
	public View getItemView() {
		return View.inflate(ctx, R.layout.listitem_meseage, null);
	}
	
	class MessageViewHolder extends BaseViewHolder {
		private TextView tv_msgtitle,tv_date;
		private ImageView iv_read;
	}

}
