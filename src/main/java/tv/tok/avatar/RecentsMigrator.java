/*
 * Moves a legacy recents list, a JSON array stored under "recentList" in user preferences, into
 * the recents database by replaying each entry through RecentManager's touch methods. "user"
 * entries go through touchUser by jid. "groupchat" entries go through touchChat by chat id, but
 * only when the chat is a group. Other types, and entries that are empty or cannot be resolved,
 * are skipped. The preference is removed afterwards whether or not parsing succeeded, so a stored
 * list is migrated once.
 */
package tv.tok.avatar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;

public class RecentsMigrator {

	/**
	 * Loads old recents from preferences and adds them to the recents db.
	 */
	public static void migrateLegacyPrefs(Context context) {
		SharedPreferences prefs = AppConfig.getUserPreferences(context);

		String recentsJson = prefs.getString("recentList", null);
		if (recentsJson != null) {
			try {
				JSONArray recentItemArray = new JSONArray(recentsJson);
				for (int i = 0; i < recentItemArray.length(); i++) {
					JSONObject recentJson = recentItemArray.getJSONObject(i);
					String type = recentJson.optString("type", null);
					// A missing ts becomes 0, the epoch. For an entry already present, touchUser
					// and touchChat then keep the newer stored timestamp.
					long ts = recentJson.optLong("ts", 0);
					if (StringUtils.isEmpty(type)) {
						continue;
					}
					if ("user".equals(type)) {
						String jid = recentJson.optString("id", null);
						if (!StringUtils.isEmpty(jid)) {
							// touch recent to add if doesn't exist
							User user = null;
							try {
								user = UserManager.getUserFromJid(context, jid);
							} catch (InvalidJidException ignored) {
							}
							if (user != null) {
								RecentManager.touchUser(context, user, new Date(ts));
							}
						}
					} else if ("groupchat".equals(type)) {
						int chatId = recentJson.optInt("id", -1);
						if (chatId != -1) {
							Chat chat = ChatManager.getChatById(context, chatId);
							if (chat != null && Chat.Type.GROUP.equals(chat.getType())) {
								RecentManager.touchChat(context, chat, new Date(ts));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// delete prefs entry
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("recentList");
			editor.apply();
		}
	}
}
