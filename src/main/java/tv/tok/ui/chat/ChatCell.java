/*
 * Builds one chat row as a vertical stack: a header timestamp, an avatar and name block for
 * incoming group messages, the subclass's own content, a delivery time and marker row, and a
 * fixed-height spacer. The constructor resolves the direction-dependent colors before it calls
 * addContent, so subclasses can use them while building their views. Callers pick a subclass
 * through create, then call bind for each message; bind hands off to bindContent and then marks
 * the message displayed. Detaching from the window clears the user views and calls unbindContent,
 * so subclasses release listeners there.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.ResourceCompat;
import tv.tok.util.ServerClock;
import tv.tok.view.AvatarView;
import tv.tok.view.ImageView;
import tv.tok.view.UserDisplayNameView;

/**
 * Subclasses provide addContent, bindContent and unbindContent. addContent runs inside this
 * constructor, so any subclass field it assigns must have no initializer: an initializer would run
 * after this constructor returns and overwrite the value.
 */
abstract class ChatCell extends LinearLayout {
	protected Activity activity;

	/**
	 * Fixed for the life of the cell; all four colors below are derived from it once, in the
	 * constructor.
	 */
	protected Message.Direction direction;
	protected int backgroundColor;
	protected int errorColor;
	protected int foregroundColor;
	protected int linkColor;

	/**
	 * Both stay null until bind is called; subclasses read them in bindContent and in their click
	 * handlers.
	 */
	protected Chat chat;
	protected Message message;
	
	private TextView headerTimeView;
	private TextView deliveryTimeView;
	private ImageView deliveryMarkerView;

	/**
	 * Only set for incoming group cells, so bindUser and onDetachedFromWindow check both for null.
	 */
	private AvatarView avatarView;
	private UserDisplayNameView displayNameView;

	public ChatCell(@NonNull Activity activity, @NonNull Message.Direction direction, boolean isGroup) {
		super(activity);

		this.activity = activity;
		this.direction = direction;

		// Must run before addContent below, because ChatTextCell reads foregroundColor and
		// linkColor when it builds its text view.
		this.backgroundColor = getBackgroundColor(this.activity, this.direction);
		this.errorColor = getErrorColor(this.activity, this.direction);
		this.foregroundColor = getForegroundColor(this.activity, this.direction);
		this.linkColor = getLinkColor(this.activity, this.direction);

		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater il = LayoutInflater.from(activity);

		View view;
		LayoutParams lp;

		// Header container

		view = il.inflate(R.layout.toktv_view_chat_cell_status_timestamp, this, false);
		// Added first so the header sits at the top of the row, above any avatar block or content.
		this.headerTimeView = (TextView) view;
		this.addView(view);

		// Optional avatar/display-name container for incoming group messages

		LinearLayout container;

		// Only incoming group messages get the avatar and name wrapper; their content and delivery
		// row go into its inner body container instead of directly into this cell.
		if (isGroup && Message.Direction.IN.equals(direction)) {
			view = il.inflate(R.layout.toktv_view_chat_cell_group_in_bodycontainer, this, false);			
			this.avatarView = (AvatarView) view.findViewById(R.id.toktv_avatar);
			this.displayNameView = (UserDisplayNameView) view.findViewById(R.id.toktv_displayname);
			
			container = (LinearLayout) view.findViewById(R.id.toktv_bodycontainer);
			
			// Keeps the layout params from the inflated XML, since inflate was told not to attach
			// the view.
			this.addView(view, view.getLayoutParams());
		}
		else {
			// Without the wrapper, content and the delivery row are stacked straight into this
			// cell.
			container = this;
		}

		// Message container

		this.addContent(container);

		// Delivery "processed" timestamp

		view = il.inflate(R.layout.toktv_view_chat_cell_message_timestamp_delivery, this, false);

		// The inflated delivery row holds both the time text and the marker image.
		this.deliveryTimeView = (TextView) view.findViewById(R.id.toktv_chat_cell_timestamp);
		this.deliveryMarkerView = (ImageView) view.findViewById(R.id.toktv_chat_cell_delivery);

		// The time view's params get a gravity and are then used to add the whole inflated row to
		// the container.
		lp = (LayoutParams) this.deliveryTimeView.getLayoutParams();

		// Direction is IN, OUT or STATUS; any other value leaves the gravity from the layout
		// unchanged.
		if (this.direction == Message.Direction.IN) {
			lp.gravity = Gravity.START;
		}
		else if (this.direction == Message.Direction.OUT) {
			lp.gravity = Gravity.END;
		}
		else if (this.direction == Message.Direction.STATUS) {
			lp.gravity = Gravity.CENTER;
		}

		// The row goes into the same container as the content, so in a group-incoming cell it sits
		// inside the body container, below the content.
		container.addView(view, lp);

		// Spacer view

		lp = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			Math.round(this.getResources().getDimension(R.dimen.toktv_chat_message_divider_height))
		);

		// A blank view of the divider height separates this row from the next; the dimension is
		// rounded to whole pixels.
		this.addView(new View(this.activity), lp);
	}

	/**
	 * Chooses a label from the gap between the message and local midnight of the current
	 * server-clock time. Example: if it is now Wednesday 10:00, midnight is Wednesday 00:00. A
	 * message at 08:00 gives today, Tuesday 23:00 gives yesterday, the previous Thursday gives its
	 * weekday name, an earlier date this year gives day and month, and an older one gives the
	 * locale's medium date.
	 */
	private String  formatDateTime(Date dateTime) {
		String time = DateFormat.getTimeFormat(this.activity).format(dateTime);
		String date;

		// 0) toktv_today, <time>
		// 1) toktv_yesterday, <time>
		// 2) Monday, <time>
		// 3) 04 October, <time>
		// 4) <medium date>, <time>

		long current = ServerClock.currentTimeMillis();

		// Messages stamped later than now, for example through clock skew, still fall into the
		// today branch.
		long messageMs = dateTime.getTime();
		long messageDay;
		long currentDay;

		// The calendar uses the device's default time zone, so midnight is local midnight.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(current);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		currentDay = c.getTimeInMillis();

		if (messageMs >= currentDay) {
			// 0) toktv_today
			date = this.activity.getString(R.string.toktv_today);
			return date + ", " + time;
		}

		// Fixed 24-hour steps back from midnight rather than calendar days; 86,400,000 fits in an
		// int.
		if (messageMs >= currentDay - (1000 * 60 * 60 * 24)) {
			// 1) toktv_yesterday
			date = this.activity.getString(R.string.toktv_yesterday);
			return date + ", " + time;
		}

		// One week back from today's midnight; 604,800,000 still fits in an int, so the
		// multiplication cannot overflow.
		if (messageMs >= currentDay - (1000 * 60 * 60 * 24 * 7)) {
			// 2) Monday, <time>
			date = DateFormat.format("EEEE", dateTime).toString();
			return date + ", " + time;
		}

		Calendar messageCalendar = Calendar.getInstance();
		messageCalendar.setTimeInMillis(messageMs);

		// c still holds today's date at midnight, so this compares the message year with the
		// current year.
		if (messageCalendar.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
			// 3) 04 August, <time>
			date = DateFormat.format("dd MMMM", dateTime).toString();
			return date + ", " + time;
		}

		// 4) <medium date>, <time>

		date = DateFormat.getMediumDateFormat(this.activity).format(dateTime);

		return date + ", " + time;
	}

	/**
	 * Time only, with no date part; used for the delivery row under each message.
	 */
	private String  formatTime(Date dateTime) {
		return DateFormat.getTimeFormat(this.activity).format(dateTime);
	}

	/**
	 * STATUS cells get a transparent bubble. After the switch the exception is only reached for a
	 * Direction constant without a case.
	 */
	private static int getBackgroundColor(@NonNull Context context, @NonNull Message.Direction direction) {
		switch (direction) {
			case STATUS:
				return Color.TRANSPARENT;

			case IN:
				return getColor2(context, R.color.toktv_chat_in_bg);

			case OUT:
				return getColor2(context, R.color.toktv_chat_out_bg);
		}
		
		throw new RuntimeException("Unhandled Message.Direction value: " + direction);
	}

	/**
	 * Incoming cells return their normal background here, so only outgoing bubbles change color
	 * when a message fails.
	 */
	private static int getErrorColor(@NonNull Context context, @NonNull Message.Direction direction) {
		switch (direction) {
			case STATUS:
				return Color.TRANSPARENT;

			case IN:
				return getColor2(context, R.color.toktv_chat_in_bg);

			case OUT:
				return getColor2(context, R.color.toktv_chat_fg_error);
		}

		throw new RuntimeException("Unhandled Message.Direction value: " + direction);
	}

	private static int getForegroundColor(@NonNull Context context, @NonNull Message.Direction direction) {
		switch (direction) {
			case STATUS:
				return Color.TRANSPARENT;

			case IN:
				return getColor2(context, R.color.toktv_chat_in_fg);

			case OUT:
				return getColor2(context, R.color.toktv_chat_out_fg);
		}

		throw new RuntimeException("Unhandled Message.Direction value: " + direction);
	}

	private static int getLinkColor(@NonNull Context context, @NonNull Message.Direction direction) {
		switch (direction) {
			case STATUS:
				return Color.TRANSPARENT;

			case IN:
				return getColor2(context, R.color.toktv_chat_in_fg_link);

			case OUT:
				return getColor2(context, R.color.toktv_chat_out_fg_link);
		}

		throw new RuntimeException("Unhandled Message.Direction value: " + direction);
	}

	/**
	 * Chooses the subclass from the message type. Any type without a case falls back to the text
	 * cell, whose bindContent shows a placeholder when the content is not text.
	 */
	@NonNull
	public static ChatCell create(@NonNull Activity activity, @NonNull Message.Direction direction, @NonNull Message.Type type, boolean isGroup) {
		switch (type) {
			case STATUS:
				return new ChatStatusCell(activity, direction, isGroup);

			case TEXT:
				return new ChatTextCell(activity, direction, isGroup);

			case PICTURE:
				return new ChatCell_Picture(activity, direction, isGroup);

			case SOUND:
				return new ChatSoundCell(activity, direction, isGroup);

			case AUDIO:
				return new ChatCell_Audio(activity, direction, isGroup);
		}

		// XXX: We use ChatTextCell as a fallback for all other unrecognized message types.

		return new ChatTextCell(activity, direction, isGroup);
	}

	/**
	 * From Android M onward uses the getColor overload that takes a theme, passing null; older
	 * releases use the deprecated single-argument form.
	 */
	@SuppressWarnings("deprecation")
	private static int getColor2(@NonNull Context context, int resourceId) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return context.getResources().getColor(resourceId, null);
		}
		else {
			return context.getResources().getColor(resourceId);
		}
	}

	/**
	 * Does nothing unless this is an incoming group cell. A null user clears and hides the avatar
	 * and the name; otherwise both show that user.
	 */
	@MainThread
	public void bindUser(
		@Nullable User user
	) {
		if ((this.avatarView == null) || (this.displayNameView == null)) {
			return;
		}

		if (user == null) {
			this.avatarView.setUser(null);
			this.displayNameView.setUser(null);
			this.avatarView.setVisibility(GONE);
			this.displayNameView.setVisibility(GONE);
		}
		else {
			this.avatarView.setUser(user);
			this.displayNameView.setUser(user);
			this.avatarView.setVisibility(VISIBLE);
			this.displayNameView.setVisibility(VISIBLE);
		}
	}

	/**
	 * addContent is called once from the constructor with the container to fill; bindContent runs
	 * on every bind; unbindContent runs on detach.
	 */
	protected abstract void addContent(@NonNull LinearLayout container);
	protected abstract void bindContent();
	protected abstract void unbindContent();

	/**
	 * Null clears and hides the header; otherwise it shows the relative date label with the time.
	 */
	public void setHeaderTime(@Nullable Date date) {
		if (date == null) {
			this.headerTimeView.setText("");
			this.headerTimeView.setVisibility(GONE);
		}
		else {
			this.headerTimeView.setText(this.formatDateTime(date));
			this.headerTimeView.setVisibility(VISIBLE);
		}
	}

	// *** Delivery process timestamp

	public void setDeliveryTime(@Nullable Date date) {
		// Null clears and hides the time; otherwise it shows only the time of day.
		if (date == null) {
			this.deliveryTimeView.setText("");
			this.deliveryTimeView.setVisibility(GONE);
		}
		else {
			this.deliveryTimeView.setText(this.formatTime(date));
			this.deliveryTimeView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Same as passing null to setDeliveryTime.
	 */
	public void clearDeliveryTime() {
		this.setDeliveryTime(null);
	}

	// *** Delivery marker

	public void updateDeliveryMarker(@Nullable Message.Status status, @Nullable Message.Delivery delivery) {
		// Without both a status and a delivery state the marker is cleared and hidden.
		if ((status == null) || (delivery == null)) {
			this.deliveryMarkerView.setImageBitmap(null);
			this.deliveryMarkerView.clearTokTvColorFilter();
			this.deliveryMarkerView.setVisibility(GONE);
			return;
		}

		// Any status other than OK shows the pending icon in the neutral chat color, whatever the
		// delivery state is.
		if (!Message.Status.OK.equals(status)) {
			this.deliveryMarkerView.setImageResource(R.drawable.toktv_chat_marker_pending);
			this.deliveryMarkerView.setTokTvColorFilter(ResourceCompat.getColorCompat(this.getContext(), R.color.toktv_chat_fg));
			this.deliveryMarkerView.setVisibility(VISIBLE);
		}
		else {
			// With an OK status, not-yet-acknowledged and displayed messages use the same sent
			// icon and differ only in tint; any other delivery state hides the marker.
			if (Message.Delivery.OUT_NO_ACK.equals(delivery)) {
				this.deliveryMarkerView.setImageResource(R.drawable.toktv_chat_marker_sent);
				this.deliveryMarkerView.setTokTvColorFilter(ResourceCompat.getColorCompat(this.getContext(), R.color.toktv_chat_fg));
				this.deliveryMarkerView.setVisibility(VISIBLE);
			}
			else if (Message.Delivery.OUT_DISPLAYED.equals(delivery)) {
				this.deliveryMarkerView.setImageResource(R.drawable.toktv_chat_marker_sent);
				this.deliveryMarkerView.setTokTvColorFilter(ResourceCompat.getColorCompat(this.getContext(), R.color.toktv_chat_marker_displayed));
				this.deliveryMarkerView.setVisibility(VISIBLE);
			}
			else {
				this.deliveryMarkerView.setImageBitmap(null);
				this.deliveryMarkerView.clearTokTvColorFilter();
				this.deliveryMarkerView.setVisibility(GONE);
			}
		}
	}

	/**
	 * Passes nulls, which hides the marker through the first branch of updateDeliveryMarker.
	 */
	public void clearDeliveryMarker() {
		this.updateDeliveryMarker((Message.Status) null, (Message.Delivery) null);
	}

	/**
	 * Final so the order is fixed: chat and message are stored before bindContent reads them, and
	 * the message is marked displayed on every bind.
	 */
	@MainThread
	public final void bind(@NonNull Chat chat, @NonNull Message message) {
		this.chat = chat;
		this.message = message;

		this.bindContent();
		ChatManager.markMessageDisplayed(this.activity, this.chat, this.message);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears users from the avatar and name views, then lets the subclass release what it
		// registered in bindContent.
		super.onDetachedFromWindow();

		if (this.avatarView != null) {
			this.avatarView.setUser(null);
		}

		if (this.displayNameView != null) {
			this.displayNameView.setUser(null);
		}

		this.unbindContent();
	}
}
