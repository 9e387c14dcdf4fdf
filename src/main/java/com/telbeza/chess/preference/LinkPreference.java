/*
 * Turns a preference row into a link whose click behavior comes from custom, unprefixed XML
 * attributes read once in the constructor. On click, an activity attribute wins: the named class
 * is loaded by reflection and started, with a "type" extra when one is given. Otherwise the url
 * attribute chooses between clearing the theme cache with a toast, opening a themes page inside
 * the app's web view, or handing the url to any app that can view it.
 */
package com.telbeza.chess.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.telbeza.chess.R;
import com.telbeza.chess.Theme;
import com.telbeza.chess.WebViewActivity;

public class LinkPreference extends Preference {
    Context context;
    String url;
    String activity;
    String type;

    public LinkPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // These attributes are read with a null namespace, so the preference XML writes them
        // without a prefix; a missing one yields null.
        url = attrs.getAttributeValue(null, "url");
        activity = attrs.getAttributeValue(null, "activity");
        type = attrs.getAttributeValue(null, "type");
    }

    @Override
    protected final void onClick() {
        super.onClick();

        // Activity is checked first, so a preference that has both attributes never looks at url.
        if (activity != null) {
            try {
                Intent intent = new Intent(context, Class.forName(activity));
                if (type != null) {
                    intent.putExtra("type", type);
                }

                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                // A class name that cannot be loaded only prints the trace, and the click does
                // nothing else.
                e.printStackTrace();
            }
        } else if ("clear-theme".equals(url)) {
            Theme.clearCache(getContext());

            Toast.makeText(getContext(), R.string.theme_cleared, Toast.LENGTH_LONG).show();
        } else if ("themes".equals(url)) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", getContext().getResources().getString(R.string.preferences_theme));
            intent.putExtra("url", "http://www.themes.example/chess-themes/");
            getContext().startActivity(intent);
        } else {
            // Any other url value ends up here, parsed and sent as a view intent.
            Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(navIntent);
        }
    }
}
