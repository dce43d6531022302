/*
 * One shared store over the app's default SharedPreferences, keyed by plain strings. init must run
 * first, because every read and write builds the preferences from the context it keeps. Through
 * getString, getLong and getBoolean, missing keys read as null, -1 and false. The cloud URL is
 * kept under "cloud_url".
 */
package app.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore
{
  private static final SettingsStore instance = new SettingsStore();
  private Context context;

  public void init(Context context){
    // Keeps the application context rather than the caller's, so the store holds no reference to
    // the caller's own context.
    this.context = context.getApplicationContext();
  }

  public static final SettingsStore getInstance()
  {
    return instance;
  }

  public String getString2(String key)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(key, null);
  }

  public String getUserLogin()
  {
    // Reads through the shared instance rather than this, so even a separately constructed store
    // answers from the instance that init set up.
    return getInstance().getString2("[logger]user_login");
  }

  public String getUserPassword()
  {
    return getInstance().getString2("[logger]user_password");
  }

  /*
   * The login screen and the fragments name the same reads so.
   */
  public String getSavedLogin()
  {
    return getUserLogin();
  }

  public String getSavedPassword()
  {
    return getUserPassword();
  }

  public String getString(String key)
  {
    return getString2(key);
  }

  public long getLong(String key)
  {
    return getLong2(key);
  }

  public boolean getBoolean(String key)
  {
    return getBoolean2(key);
  }

  public void putString(String key, String val)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor ed = prefs.edit();
    ed.putString(key, val);
    // commit writes synchronously and returns a result, which is dropped here; remove uses apply
    // instead, which writes in the background.
    ed.commit();
  }

  public void putLong(String key, long val){
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor ed = prefs.edit();
    ed.putLong(key, val);
    ed.commit();
  }

  public void putBoolean(String key, boolean val){
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor ed = prefs.edit();
    ed.putBoolean(key, val);
    ed.commit();
  }

  public long getLong2(String key){
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(key, -1);
  }
  public boolean getBoolean2(String key){
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(key, false);
  }

  public void remove(String key){
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor ed = prefs.edit();
    ed.remove(key);
    ed.apply();
  }


  public String getStringOrDefault(String key, String defval)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(key, defval);
  }

  public void setCloudUrl(String url){
    putString("cloud_url", url);
  }

  public void setCloudRootUrl(String url){
    setCloudUrl(url);
  }

  public String getCloudRootUrl()
  {
    return getCloudUrl();
  }

  public String getCloudUrl()
{
  // An unset URL reads as the empty string, whereas getString returns null for a missing key.
  return getStringOrDefault("cloud_url", "");
}
}
