package com.telbeza.chess.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engines that other installed apps offer to this one, by the open exchange convention: such an
 * app has an activity for the action intent.chess.provider.ENGINE whose meta-data
 * chess.provider.engine.authority names its content provider, and lists its engines in its
 * res/xml/enginelist.xml as engine elements (name, filename, target ABIs separated by "|"). Each
 * engine built for this device is read from content://authority/filename.
 */
public final class InstalledEngines {
    static final String ACTION = "intent.chess.provider.ENGINE";
    static final String AUTHORITY = "chess.provider.engine.authority";

    final Context context;

    public InstalledEngines(Context context) {
        this.context = context;
    }

    public List<EngineInfo> getEngines() {
        List<EngineInfo> engines = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(new Intent(ACTION), PackageManager.GET_META_DATA)) {
            ActivityInfo activity = resolveInfo.activityInfo;
            String authority = activity.metaData == null ? null : activity.metaData.getString(AUTHORITY);
            if (authority == null) continue;
            try {
                Resources resources = packageManager.getResourcesForApplication(activity.applicationInfo);
                XmlResourceParser parser = resources.getXml(resources.getIdentifier("enginelist", "xml", activity.packageName));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG || !"engine".equals(parser.getName())) continue;
                    String target = parser.getAttributeValue(null, "target");
                    if (target != null && !Arrays.asList(target.split("\\|")).contains(Build.SUPPORTED_ABIS[0])) continue;
                    EngineInfo engine = new EngineInfo();
                    engine.name = parser.getAttributeValue(null, "name");
                    engine.url = "content://" + authority + "/" + parser.getAttributeValue(null, "filename");
                    engine.packageName = activity.packageName;
                    engines.add(engine);
                }
                parser.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return engines;
    }
}
