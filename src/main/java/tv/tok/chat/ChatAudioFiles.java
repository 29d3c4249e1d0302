/*
 * Hands out fresh .m4a file paths for chat audio in a per-chat folder under the cache directory,
 * creating the folders as needed but not the file.
 */
package tv.tok.chat;

import android.content.Context;

import java.io.File;

import tv.tok.util.ServerClock;

public class ChatAudioFiles {
	private static File getAudioDir(Context context) {
		File dir = new File(context.getCacheDir(), "toktv-chat-audio");
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	private static File getChatAudioDir(Context context, Chat chat) {
		File dir = new File(getAudioDir(context), "id-" + chat.getId());
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File newAudioFile(Context context, Chat chat) {
		// n starts at 1 and the time is read again on each pass, so if 1234-1.m4a is taken, the
		// next try is the current time with -2.
		int n = 0;
		File f;
		// counts up until a file name that is not taken yet
		do {
			n++;
			f = new File(getChatAudioDir(context, chat), ServerClock.currentTimeMillis() + "-" + n +
					".m4a");
		} while (f.exists());
		return f;
	}
}
