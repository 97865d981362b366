/*
 * Chat panel that lists the current game's messages and sends new ones. Messages live in the
 * shared app manager's CurrentGame.ChatMessages, and the static ChatAdapter reads that list
 * directly. Every path that changes the list therefore calls notifyDataSetChanged and scrolls to
 * the last item. In demo or single-player mode a sent message is appended locally; otherwise it is
 * wrapped in an IQ packet and sent over the connection. Incoming messages arrive through
 * OnChatMessageReceive, which this view registers for as the app manager's chatDelegate.
 */
package com.fenvibex.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.entity.ChatMessage;
import com.fenvibex.entity.Player;
import com.fenvibex.networking.AppManager;
import com.fenvibex.networking.IChatDelegate;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.singleton.AppManagerSingleton;

public class ChatView extends RelativeLayout implements IChatDelegate {
	private Context mContext = null;
	ListView listChatItems;
	EditText txtMessage;
	Button btnSendMessage;
	Button btnBuyCoins;
	TextView lblNumOfCoins;
	RelativeLayout pnlBuy;
	LinearLayout pnlInput;
	Button btnPlayMusic;
	/**
	 * When above zero, getView hides the per-row buy panel, its button and the header coin label.
	 */
	public int GameStats;
	Boolean isShowing;
	protected AppManager appManager;

	public ChatView(Context context) {

		super(context);

		mContext = context;
		isShowing = false;
		create();
	}

	/**
	 * appManager must be assigned before populateList, because the adapter reads it as soon as the
	 * list counts items.
	 */
	public ChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		create();
		appManager = AppManagerSingleton.getAppManager();
		appManager.chatDelegate = this;
		lblNumOfCoins.setText(String.valueOf(appManager.player.NumOfCoins));
		populateList(mContext);

	}

	/**
	 * Inflates view_chat into this layout with attachToRoot true, so the findViewById lookups
	 * below resolve against its children.
	 */
	private void create() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_chat, this, true);

		listChatItems = (ListView) findViewById(R.id.lvChatMessages);
		txtMessage = (EditText) findViewById(R.id.txtChatMessage);
		btnSendMessage = (Button) findViewById(R.id.btnSendChat);
		btnBuyCoins = (Button) findViewById(R.id.btnBuyCoinsChat);
		lblNumOfCoins = (TextView) findViewById(R.id.lblNumOfCoinsChat);
		pnlBuy = (RelativeLayout) findViewById(R.id.pnlBuy);
		pnlInput = (LinearLayout) findViewById(R.id.pnlInput);
		btnPlayMusic = (Button) findViewById(R.id.btnPlayMusic);

		btnSendMessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSendMessage_Click(v);
			}
		});

		btnBuyCoins.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PurchaseActivity.class);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Static so refreshChat can reach it. It stays null until populateList has run on the UI
	 * thread, and each later populateList replaces it.
	 */
	public static ChatAdapter chatAdapter;

	public static void refreshChat() {
		chatAdapter.notifyDataSetChanged();
	}

	public void populateList(final Context context) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				chatAdapter = new ChatAdapter(context);
				listChatItems.setAdapter(chatAdapter);
				if (chatAdapter.getCount() > 0)
					listChatItems.setSelection(chatAdapter.getCount() - 1);
			}

		});

	}

	public void btnSendMessage_Click(View view) {
		
		// Blank input does nothing, not even hiding the keyboard.
		if (!TextUtils.isEmpty(txtMessage.getText().toString())) {

			// Demo and single-player games keep chat locally instead of sending it
			if (appManager.isDemoMode == 1 || appManager.isSinglePlayerMode == 1) {
				if (appManager.playSound == 1)
					this.playSound(
							appManager.soundId_SendMessage,
							mContext);

				ChatMessage message = new ChatMessage();
				message.GameId = appManager.CurrentGame.GameId;
				message.PlayerId = appManager.player.PlayerId;
				message.Message = txtMessage.getText().toString();
				message.PName = appManager.player.Username;

				appManager.CurrentGame.ChatMessages.add(
						appManager.CurrentGame.ChatMessages.size(), message);
				chatAdapter.notifyDataSetChanged();

				txtMessage.setText("");
				if (chatAdapter.getCount() > 0)
					listChatItems.setSelection(chatAdapter.getCount() - 1);
			} else {
				// This branch does not add the message to the list; it appears only if it comes
				// back through OnChatMessageReceive.
				IQ iq = new IQ(null, null, "set");

				ChatMessage msg = null;

				Query query = new Query(Query.NS_SET_CHAT_MESSAGE);

				msg = new ChatMessage();
				msg.GameId = appManager.CurrentGame.GameId;
				msg.PlayerId = appManager.player.PlayerId;
				msg.PName = appManager.player.Username;
				msg.Message = txtMessage.getText().toString();

				// The message's ToXML output becomes the query's inner text, and the query is
				// nested in an IQ of type "set" with null addresses.
				query.AddInnerText(msg.ToXML());
				iq.AddInnerPacket(query);

				appManager.conn.sendNetworkPacket(iq);

				txtMessage.setText("");
			}

			InputMethodManager imm = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		}
	}

	@Override
	public void OnChatMessageReceive(final ChatMessage message) {
		
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (appManager.playSound == 1) {

					if (message.PlayerId == 0)
						playSound(
								appManager.soundId_SystemMsg,
								mContext);

					// My Message
					else if (appManager.player.PlayerId == message.PlayerId)
						playSound(
								appManager.soundId_SendMessage,
								mContext);

					// Others Message
					else
						playSound(
								appManager.soundId_ReceiveMessage,
								mContext);

				}
				appManager.CurrentGame.ChatMessages.add(
						appManager.CurrentGame.ChatMessages.size(), message);
				chatAdapter.notifyDataSetChanged();
				listChatItems.setSelection(chatAdapter.getCount() - 1);

			}
		});

	}

	public class ChatAdapter extends BaseAdapter {
		private Context mContext;

		public ChatAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			int i = 0;
			if (appManager.CurrentGame != null) {
				int num = appManager.CurrentGame.ChatMessages.size();
				if (num == 0)
					pnlBuy.setVisibility(View.VISIBLE);
				else
					pnlBuy.setVisibility(View.GONE);

				i = appManager.CurrentGame.ChatMessages.size();
			}
			return i;

		}

		@Override
		public ChatMessage getItem(int position) {
			return appManager.CurrentGame.ChatMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list supplies one.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_chat, null);
			}

			final ChatMessage chatMessage = appManager.CurrentGame.ChatMessages
					.get(position);
			if (chatMessage != null) {

				TextView tvUsernameChat = (TextView) v
						.findViewById(R.id.tvUsernameChat);
				tvUsernameChat.setText(chatMessage.PName);
				tvUsernameChat.setTextColor(Color.BLACK);
				
				TextView tvMessageChat = (TextView) v
						.findViewById(R.id.tvMessageChat);
				tvMessageChat.setText(chatMessage.Message);
				
				ImageView profileImage = (ImageView) v
						.findViewById(R.id.imgChat);

				RelativeLayout pnlBuy = (RelativeLayout) v
						.findViewById(R.id.pnlBuy);
				Button btnBuyCoins = (Button) v
						.findViewById(R.id.btnBuyCoinsChatItem);
				final TextView txtNumOfCoins = (TextView) v
						.findViewById(R.id.lblNumOfCoinsChatItem);
				txtNumOfCoins
						.setText(String.valueOf(appManager.player.NumOfCoins));
				// Puts the in-row buy panel on the second-to-last message, or on the only message
				// when there is just one; e.g. with 5 messages only position 3 shows it.
				if (chatAdapter.getCount() > 1) {
					if (position == chatAdapter.getCount() - 2)
						pnlBuy.setVisibility(View.VISIBLE);
					else
						pnlBuy.setVisibility(View.GONE);
				} else {

					if (position == chatAdapter.getCount() - 1)
						pnlBuy.setVisibility(View.VISIBLE);
					else
						pnlBuy.setVisibility(View.GONE);
				}

				if (GameStats > 0) {
					pnlBuy.setVisibility(View.GONE);
					btnBuyCoins.setVisibility(View.GONE);
					lblNumOfCoins.setVisibility(View.GONE);
				}

				btnBuyCoins.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(mContext,
								PurchaseActivity.class);
						mContext.startActivity(intent);
					}
				});

				// Colours the sender's name from ListOfColors when ColorIndex is 0 to 9; outside
				// that range the index is only logged and the name stays black.
				for (Player pl : appManager.CurrentGame.ListOfPlayers) {

					if (pl.PlayerId == chatMessage.PlayerId) {
						if (pl.ColorIndex < 0 || pl.ColorIndex >= 10)
							try {
								Log.i("Value of color index: ",
										String.valueOf(pl.ColorIndex));
							} catch (Exception e) {
								Log.i("Exception: ", e.toString());
							}
						else
							tvUsernameChat.setTextColor(appManager.ListOfColors
									.get(pl.ColorIndex).intValue());
						if (pl.Profile != null) {
							if (pl.Profile.ProfileImage != null)
								profileImage.setImageBitmap(pl.Profile.ProfileImage);
							else
								profileImage
										.setImageBitmap(BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.unknown));
						}
					}
				}
			}
			return v;

		}
	}

	/**
	 * resId is a sound id from the app manager's sound pool. Nothing plays once the active
	 * activity is finishing. Otherwise the sound plays once at the current music stream volume on
	 * both channels, with priority 1, no loop and normal rate.
	 */
	public void playSound(final int resId, Context context) {
		
		if (!appManager.activeActivity.isFinishing()) {
			appManager.activeActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AudioManager audioManager = (AudioManager) appManager.activeActivity
							.getSystemService(Context.AUDIO_SERVICE);
					float actVolume = (float) audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					appManager.soundPool.play(resId, actVolume, actVolume, 1, 0,
							1f);
				}
			});
		}

	}
}
