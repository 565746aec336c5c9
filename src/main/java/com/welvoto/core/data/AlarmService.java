/*
 * Fetches the day's alarms from a SOAP web service and turns the JSON reply into Alarm objects.
 * GetListByToday fills a raw-resource request template with session, alarm, product, paging and
 * day-range values. It hands the template to the inherited GetRespone and reads the
 * GetAlarmListResult element through parseResponseXML. It then unwraps that element's Result field
 * with jsonDeserialize and passes the JSON array to jsonToList. Any failure along the way yields
 * null rather than an exception.
 */
package com.welvoto.core.data;

import android.content.Context;
import android.util.Log;

import com.welvoto.R;
import com.welvoto.core.AppBase;
import com.welvoto.model.Alarm;
import com.welvoto.utility.DateUitl;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmService extends ServiceBase {
    /**
     * Context used to open the raw SOAP template; it is set once by the constructor.
     */
    protected Context _context;

    public AlarmService(Context context) {
        this._context = context;
    }


    /**
     * json转数组
     *
     * @param strJson json
     * @return list
     */
    private List<Alarm> jsonToList(String strJson) {
        try {
            List<Alarm> list = new ArrayList<Alarm>();
            Log.i("jsonToList", "strJson:" + strJson);
            // Each array element must carry all seven keys, because getString throws on a missing
            // one. The catch then discards the whole list and returns null, so one bad element
            // loses every alarm. An empty array yields an empty list, not null.
            JSONArray jsonArray = new JSONArray(strJson);
            Log.i("jsonToList", "jsonArray length:" + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Alarm model = new Alarm();
                model.setIMEI(item.getString("IMEI"));
                model.setTrackerName(item.getString("TrackerName"));
                model.setAlarmID(item.getString("AlarmID"));
                model.setAlarmString(item.getString("AlarmString"));
                // Times arrive as "yyyy-MM-dd HH:mm:ss" text; each one is parsed and then passed
                // through UTCConvertDate with the app-wide AppBase.TimeZone.
                model.setTrackerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(item.getString("TrackerTime"), "yyyy-MM-dd HH:mm:ss"), AppBase.TimeZone));
                model.setServerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(item.getString("ServerTime"), "yyyy-MM-dd HH:mm:ss"), AppBase.TimeZone));
                model.setRTC(DateUitl.UTCConvertDate(DateUitl.GetDateTime(item.getString("RTC"), "yyyy-MM-dd HH:mm:ss"), AppBase.TimeZone));

                Log.i("jsonToList", "TrackerName:" + model.getTrackerName());
                list.add(model);
            }
            return list;
        } catch (Exception ex) {
            Log.e("jsonToList", "异常:" + ex.toString());
            return null;
        }
    }

    /**
     * 查询今日报警信息
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param alarmID                 报警ID
     * @param pid                     产品ID
     * @param PageIndex               页数
     * @param PageSize                每页记录数
     **/
    public List<Alarm> GetListByToday(String SessionUniqueIdentifier, String alarmID, int pid, int PageIndex, int PageSize) {
        try {
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_getalarmlist);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            // Concatenating with "" turns a null alarmID into the text "null" instead of a null
            // map value.
            inKeys.put("AlarmID", "" + alarmID);
            inKeys.put("PID", "" + pid);
            // Today begins at local midnight (the zeros in the pattern are literal text), converted
            // to UTC like the end of the range.
            String beginTime = DateUitl.ConvertToString(DateUitl.DateConvertUTC(DateUitl.GetDateTime(new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(DateUitl.GetToday()), "yyyy-MM-dd HH:mm:ss"), AppBase.TimeZone));
            // The end of the range keeps the time of day from GetToday, while the begin time drops
            // it. The query therefore runs from the day's start up to that moment.
            String endTime = DateUitl.ConvertToString(DateUitl.DateConvertUTC(DateUitl.GetToday(), AppBase.TimeZone));
            inKeys.put("BeginTime", beginTime);
            inKeys.put("EndTime", endTime);
            inKeys.put("PageIndex", "" + PageIndex);
            inKeys.put("PageSize", "" + PageSize);
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("GetAlarmListResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("GetListByToday", "key:" + key + " value:" + value);
                    // Null or empty values are skipped. The first entry whose Result is non-empty
                    // is converted and returned, so later entries are never read.
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            return jsonToList(responseResult.getResult());
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("GetListByPageIndex", "异常：" + ex.toString());
        }
        return null;
    }
}
