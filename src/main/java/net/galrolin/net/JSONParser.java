/*
 * Turns a JSON object into a VideoLink. The id creates the link with a zero rate, then the fields
 * are copied in, and the shared data source fills in the rest.
 */
package net.galrolin.net;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.VideoLink;

import org.json.JSONException;
import org.json.JSONObject;

/** 诸天动漫-数据交互-Json解析器<p>
 */
public class JSONParser {
    public static VideoLink VideoLinkFactory(JSONObject jobj) throws JSONException {
        // getInt throws JSONException when "id" is missing or not numeric, so no link is created.
        VideoLink ret = new VideoLink(jobj.getInt("id"), 0.0F);
        VideoLinkFill(ret, jobj);
        // 利用数据源填充其他信息
        ConesDataSource.Instance.fillVideoLinkData(ret);
        return ret;
    }

    public static void VideoLinkFill(VideoLink link, JSONObject jobj) throws JSONException {
        // Missing required keys throw JSONException, and fields assigned before the failing key
        // keep their new values.
        link.mRate = (float) jobj.getDouble("rate");
        link.mTitle = jobj.getString("title");
        link.mURL = jobj.getString("url");
        link.mURLThumbnail = jobj.getString("thumbnail");
        // 可选字段
        if (jobj.has("duration"))
            link.mDuration = jobj.getString("duration");
        if (jobj.has("definition"))
            link.mDefinition = jobj.getString("definition");
        if (jobj.has("aspectRadio"))
            link.mAspectRadio = jobj.getString("aspectRadio");
        if (jobj.has("subtitle"))
            link.mSubTitle = jobj.getString("subtitle");
    }
}
