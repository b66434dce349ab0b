package com.zenlelor.util.LocalizedString;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import android.content.Context;

/**
 * The SDK's texts by language. A string bundle is an asset of KEY=text lines (read as a UTF-8
 * properties file) loaded for one language. A key is looked up in the language chosen at init,
 * then in English; a text that no bundle holds is returned as it is given.
 */
public class LocalizedStringManager
{
	private static Context m_context;
	private static Locale m_locale;
	private static final HashMap<String, Properties> bundles = new HashMap<String, Properties>();

	/**
	 * @param locale the language to show; null for the device's
	 */
	public static void init(Context context, Locale locale)
	{
		m_context = context;
		m_locale = locale != null ? locale : Locale.getDefault();
	}

	/**
	 * Loads the bundle asset fileName as the texts of locale's language; a missing file is skipped.
	 */
	public static boolean loadStringFile(String fileName, Locale locale)
	{
		Properties texts = new Properties();
		try (InputStreamReader in = new InputStreamReader(m_context.getAssets().open(fileName), StandardCharsets.UTF_8))
		{
			texts.load(in);
		}
		catch (IOException e)
		{
			return false;
		}
		bundles.put(locale.getLanguage(), texts);
		return true;
	}

	/**
	 * @return the text of key, or defaultText when no bundle holds it
	 */
	public static String getLocalizedString(String key, String defaultText)
	{
		for (String language : new String[] { m_locale == null ? null : m_locale.getLanguage(), Locale.ENGLISH.getLanguage() })
		{
			Properties texts = bundles.get(language);
			if (key != null && texts != null && texts.getProperty(key) != null)
			{
				return texts.getProperty(key);
			}
		}
		return defaultText;
	}

	public static String getLocalizedString(String key)
	{
		return getLocalizedString(key, key);
	}
}
