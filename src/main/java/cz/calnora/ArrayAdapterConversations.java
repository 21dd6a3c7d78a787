/*
 * Adapts a list of conversations to rows showing the last message's contact name and photo, its
 * snippet and date, and the message count. An unread count appears only when the conversation has
 * unread messages. Row views are reused through a holder stored in the view tag, so each call
 * rebinds every field.
 */
package cz.calnora;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterConversations extends ArrayAdapter<Data.Conversation>
	{
	private final List<Data.Conversation> conversations;
	private LayoutInflater inflater;

	public ArrayAdapterConversations(Activity context, List<Data.Conversation> conversations)
		{
		super(context, R.layout.row_conversation, conversations);
		this.conversations=conversations;
		inflater = context.getLayoutInflater();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		ViewHolder holder;
		View rowView=convertView;
		if(rowView==null)
			{
			rowView = inflater.inflate(R.layout.row_conversation, null, true);
			holder = new ViewHolder();
			holder.textViewContact = (TextView) rowView.findViewById(R.id.textView_contact);
			holder.textViewCount = (TextView) rowView.findViewById(R.id.textView_count);
			holder.textViewUnread = (TextView) rowView.findViewById(R.id.textView_unread);
			holder.textViewSnippet = (TextView) rowView.findViewById(R.id.textView_snippet);
			holder.textViewDate = (TextView) rowView.findViewById(R.id.textView_date);
			holder.imagePhoto = (ImageView) rowView.findViewById(R.id.imageView_thumbnail);
			rowView.setTag(holder);
			}
		else
			holder = (ViewHolder) rowView.getTag();
		// Every field is set on each call, including on recycled rows, so no value from the row's
		// previous conversation stays visible.
		Data.Conversation c = conversations.get(position);
		holder.textViewContact.setText(c.last_message.contact.display_name);
		holder.textViewCount.setText(c.display_count);
		holder.textViewSnippet.setText(c.last_message.display_body);
		holder.textViewDate.setText(c.last_message.display_date);
		holder.imagePhoto.setImageBitmap(c.last_message.contact.photo);
		// The unread label is hidden with GONE rather than left holding old text, because a
		// recycled row may have shown another conversation's unread count. GONE also frees the
		// label's space in the row.
		if(c.unread_count > 0)
			{
			holder.textViewUnread.setVisibility(View.VISIBLE);
			holder.textViewUnread.setText(c.display_unread);
			}
		else
			holder.textViewUnread.setVisibility(View.GONE);
		return rowView;
		}

	static class ViewHolder
		{
		public TextView textViewContact,textViewCount,textViewUnread,textViewSnippet,textViewDate;
		public ImageView imagePhoto;
		}
	}
