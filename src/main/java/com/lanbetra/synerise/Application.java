/*
 * Sets up process-wide state when the app starts: a business profile id from manifest meta-data, a
 * key-to-text map parsed from the config XML resource, and ActiveAndroid. getConfigValue reads
 * that map and reloads it if it is missing. LoginFunction reaches it by casting the application
 * context to this class.
 */
package com.lanbetra.synerise;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.activeandroid.ActiveAndroid;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings({"FieldCanBeLocal", "ResourceType"})
public class Application extends android.app.Application {

    private HashMap<String, String> configuration;

    // Keeps its initial value if the package lookup fails; otherwise it holds the meta-data
    // integer as text, so 57 becomes "57".
    public static String businessProfileId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Context c = getApplicationContext();
        try {
            ApplicationInfo apInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            businessProfileId = String.valueOf(apInfo.metaData.getInt("com.lanbetra.businessProfileID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        loadConfiguration();
        // ActiveAndroid has to be initialized before any model query, such as
        // ProductsModels.getFavs, runs.
        ActiveAndroid.initialize(this);
    }

    // Returns def when the key is absent; otherwise it returns the text parsed for that tag.
    public String getConfigValue(String key, String def){
        String value = def;
        if(configuration == null){
            loadConfiguration();
        }
        if(configuration.containsKey(key)){
            value = configuration.get(key);
        }

        return value;
    }

    /**
     * load app config
     *
     * */
    protected void loadConfiguration(){
        // The map is built fresh on each call, so a parse error leaves only the entries read
        // before it.
        configuration = new HashMap<String, String>();
        XmlResourceParser xpp = getApplicationContext().getResources().getXml(R.xml.config);
        try {
            int event = xpp.getEventType();
            String name = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    name = xpp.getName();
                }
                // Each text node is stored under the most recent start tag seen. So <a>x</a> gives
                // a → x, and a repeated tag keeps its last text.
                if (event == XmlPullParser.TEXT) {
                    String value = xpp.getText();
                    configuration.put(name, value);
                }
                event = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xpp.close();
        }

    }
}
