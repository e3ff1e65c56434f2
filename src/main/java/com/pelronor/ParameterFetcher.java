/*
 * Fetches remote parameters for this app and saves them into preferences: the app key is posted as
 * JSON, and each key/value pair from the reply's parameters array is written to PreferenceStore.
 */
package com.pelronor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterFetcher  {
    public Context context;

    public ParameterFetcher(Context context)
    {
        this.context = context;
    }


    public void fetchParameters()
    {
        JSONObject requestObject = new JSONObject();
        try
        {
            requestObject.put("appKey", AppInfo2.getAppKey(this.context));
            // The request is only sent when both network checks pass; otherwise the method returns
            // without storing anything.
            if (NetworkUtil.isNetworkAvailable(this.context) && NetworkUtil.isNetworkConnected(this.context))
            {
                HttpResponse response = HttpClient.post(ServerConfig.baseUrl + "/getAllparameters", requestObject.toString());
                try
                {
                    Logger.debug("UMSAgent", ParameterFetcher.class, response.getBody());
                    // A missing reply object throws JSONException, which is caught below; a reply
                    // without parameters leaves stored values unchanged.
                    JSONObject replyObject = new JSONObject(response.getBody()).getJSONObject("reply");
                    if (replyObject.has("parameters"))
                    {
                        JSONArray parameterArray = replyObject.getJSONArray("parameters");
                        for (int i = 0; i < parameterArray.length(); i++)
                        {
                            JSONObject parameterObject = parameterArray.getJSONObject(i);
                            // Entries are written one at a time, so a malformed entry stops the
                            // loop but earlier ones stay saved.
                            new PreferenceStore(this.context).putString(parameterObject.getString("key"), parameterObject.getString("value"));
                        }
                    }
                }
                catch (JSONException e)
                {
                    Logger.logException("UMSAgent", e);
                }
            }
        }
        catch (JSONException e)
        {
            Logger.logException("UMSAgent", e);
        }
    }
}
