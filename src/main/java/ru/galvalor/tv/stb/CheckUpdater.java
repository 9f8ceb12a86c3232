/*
 * Downloads an XML update list through the activity's Volley queue and turns each version element
 * into an AppVersion, in document order. A parse failure and a request error both end in
 * updateError. Only a list parsed to the end reaches checkUpdateFinished. setContext must precede
 * execute.
 */
package ru.galvalor.tv.stb;

import android.util.Xml;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

// Fetches the update list; its versions, oldest first, go to checkUpdateFinished
public class CheckUpdater {
    private MainActivity mActivity;

    public void setContext(MainActivity activity) {
        mActivity = activity;
    }

    public void execute(String url) {
        mActivity.getVolley().add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // <versions><version name="1.1" url="http://..." size="1234"/></versions>
                ArrayList<AppVersion> versions = new ArrayList<AppVersion>();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(response));
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        // Every event except a start tag named version is skipped, so the wrapping
                        // element and any text are ignored and nesting is not checked.
                        if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("version")) continue;
                        AppVersion version = new AppVersion();
                        version.name = parser.getAttributeValue(null, "name");
                        version.url = parser.getAttributeValue(null, "url");
                        // A missing or non-numeric size makes parseInt throw, which drops the
                        // whole list, not just this entry.
                        version.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                        versions.add(version);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.updateError();
                    return;
                }
                // An empty list is passed on as well, for example when the body holds no version
                // elements.
                mActivity.checkUpdateFinished(versions);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mActivity.updateError();
            }
        }));
    }
}
