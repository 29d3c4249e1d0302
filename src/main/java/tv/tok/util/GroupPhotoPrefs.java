/*
 * Reads and writes the group-photo auto-save flag in the user preferences from AppConfig. The flag
 * counts as enabled when it is unset, and apply() writes the change in the background.
 */
package tv.tok.util;

import android.content.Context;
import android.content.SharedPreferences;

import tv.tok.AppConfig;

public class GroupPhotoPrefs
{

	public static boolean isAutoSaveEnabled(Context context)
	{
		return AppConfig.getUserPreferences(context).getBoolean("preferences.groupphotoautosave", true);
	}
	
	public static void setAutoSaveEnabled(Context context, boolean value)
	{
		SharedPreferences.Editor p = AppConfig.getUserPreferences(context).edit();
		
		p.putBoolean("preferences.groupphotoautosave", value);
		
		p.apply();
	}

}
