/*
 * Wraps the product calls of a SOAP web service: listing products or one page of them, fetching
 * one by ID, deleting, updating, adding, and sending a command to a device by IMEI. Every public
 * method follows the same path. It opens a request template, fills a key map and calls the
 * inherited GetRespone. It then reads one named result element with parseResponseXML, unwraps its
 * Result field with jsonDeserialize and maps that text to the return type. jsonToList and
 * jsonToModel share one field mapping, for a JSON array and for a single object. Failures are
 * logged and turned into null, 0 or false instead of being thrown.
 */
package com.welvoto.core.data;

import android.content.Context;
import android.util.Log;

import com.welvoto.R;
import com.welvoto.core.AppBase;
import com.welvoto.model.Product;
import com.welvoto.utility.DateUitl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductService extends ServiceBase {
    /**
     * Context used to open the raw request templates; GetList loads its template without it.
     */
    protected Context _context;

    public ProductService(Context context) {
        // Only stores the Context; no request is made until a public method is called.
        this._context = context;
    }


    /**
     * json转数组
     *
     * @param strJson json
     * @return list
     */
    private List<Product> jsonToList(String strJson) {
        try {
            List<Product> list = new ArrayList<Product>();
            Log.i("jsonToList", "strJson:" + strJson);
            // Every element must have all eleven keys, and getInt throws when a value is not a
            // number. The catch then returns null for the whole array rather than a partial list.
            JSONArray jsonArray = new JSONArray(strJson);
            Log.i("jsonToList", "jsonArray length:" + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Product model = new Product();
                model.setPID(item.getInt("PID"));
                model.setTypeID(item.getInt("TypeID"));
                model.setIMEI(item.getString("IMEI"));
                model.setUserID(item.getInt("UserID"));
                model.setTrackerName(item.getString("TrackerName"));
                // InstallTime and StopTime are parsed as dates only ("yyyy-MM-dd") and, unlike
                // ActiveLastTime, are not passed through UTCConvertDate.
                model.setInstallTime(DateUitl.GetDateTime(item.getString("InstallTime"), "yyyy-MM-dd"));
                model.setStopTime(DateUitl.GetDateTime(item.getString("StopTime"), "yyyy-MM-dd"));
                model.setActiveLastTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(item.getString("ActiveLastTime"), "yyyy-MM-dd HH:mm:ss"), AppBase.TimeZone));
                // The JSON key LastAddress feeds the model's Address property.
                model.setAddress(item.getString("LastAddress"));
                model.setTypeName(item.getString("TypeName"));
                model.setOil(item.getInt("Oil"));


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
     * 获取所有跟踪器
     *
     * @param SessionUniqueIdentifier 防抵赖
     **/
    public List<Product> GetList(String SessionUniqueIdentifier) {
        try {
            // This template is loaded by file name through the class loader rather than from the
            // raw resources. getResourceAsStream returns null when no such file is on the
            // classpath.
            InputStream inStream = getClass().getClassLoader().getResourceAsStream("Soap_ProductList.xml");
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            // The template stream and key map go to the inherited GetRespone. A null return skips
            // parsing and ends in the final null.
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                // Only the element named ProductListResult is requested; each method asks for its
                // own result element name.
                outKeys.add("ProductListResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                // Entries are tried in the map's iteration order, and null or empty values are
                // skipped. The first non-empty Result becomes the list. A reply whose Result is
                // empty falls through to the final null, the same as a failed call.
                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("GetList", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        // Any exception raised while reading the deserialized Result is caught
                        // below and ends in null.
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            return jsonToList(responseResult.getResult());
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("GetList", "异常：" + ex.toString());
        }
        return null;
    }


    /**
     * 获取跟踪器
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param pageIndex               页数
     **/
    public List<Product> GetListByPageIndex(String SessionUniqueIdentifier, int pageIndex) {
        try {
            // Opening a raw resource throws if the ID cannot be found, and the catch turns that
            // into null.
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_productlistbypageindex);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            // The page number is sent as decimal text, so 3 becomes "3"; no page size is sent with
            // it.
            inKeys.put("PageIndex", "" + pageIndex);
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("ProductListByPageIndexResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("GetListByPageIndex", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            // The same array mapping as GetList is used, so a page whose Result is
                            // empty yields null, not an empty list.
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

    /**
     * json转model
     *
     * @param strJson json
     * @return model
     */
    private Product jsonToModel(String strJson) {
        Product model;
        try {

            model = new Product();

            Log.i("jsonToModel", "strJson:" + strJson);
            // Mirrors one element of jsonToList but expects a single JSON object. A JSON array,
            // text that is not JSON, or any missing key ends in the catch and a null result.
            JSONObject item = new JSONObject(strJson);
            model.setPID(item.getInt("PID"));
            model.setTypeID(item.getInt("TypeID"));
            model.setIMEI(item.getString("IMEI"));
            model.setUserID(item.getInt("UserID"));
            model.setTrackerName(item.getString("TrackerName"));
            model.setInstallTime(DateUitl.GetDateTime(item.getString("InstallTime"), "yyyy-MM-dd"));
            model.setStopTime(DateUitl.GetDateTime(item.getString("StopTime"), "yyyy-MM-dd"));
            model.setActiveLastTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(item.getString("ActiveLastTime"), "yyyy-MM-dd HH:mm:ss"), AppBase.TimeZone));
            model.setAddress(item.getString("LastAddress"));
            model.setTypeName(item.getString("TypeName"));
            model.setOil(item.getInt("Oil"));

            Log.i("jsonToList", "TrackerName:" + model.getTrackerName());

            // Reached only when every field was read; any failure skips it and falls to the null
            // below.
            return model;
        } catch (Exception e) {
            Log.e("jsonToModel", "异常:" + e.toString());
        }
        return null;
    }


    /**
     * 获取产品
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param pid                     产品ID
     **/
    public Product GetModel(String SessionUniqueIdentifier, int pid) {
        try {
            // Follows the same request path as the list calls, but it sends the PID and reads the
            // Result as one object with jsonToModel.
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_productmodel);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            inKeys.put("PID", "" + pid);
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("ProductModelResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("GetModel", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            // Returns directly, so if jsonToModel fails the caller gets null and
                            // no further entries are tried.
                            return jsonToModel(responseResult.getResult());
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("GetListByPageIndex", "异常：" + ex.toString());
        }
        return null;
    }


    /**
     * 删除
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param pids                    产品ID
     */
    public int Delete(String SessionUniqueIdentifier, String pids) {
        try {
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_productdelete);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            // pids goes into the request exactly as given; no splitting or checking is done here.
            inKeys.put("PIDs", pids);
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("ProductDeleteResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("Delete", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            // The Result is read as an integer, so "2" gives 2. A non-numeric
                            // Result throws NumberFormatException, which the catch turns into the
                            // same 0 as a failed call.
                            return Integer.parseInt(responseResult.getResult());
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("Delete", "异常：" + ex.toString());
        }
        // A return of 0 covers a failed call, a missing reply and a server Result of "0", and
        // callers cannot tell these apart.
        return 0;
    }


    /**
     * 更新
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param model                   产品
     */

    public Boolean Update(String SessionUniqueIdentifier, Product model) {
        try {
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_productupdate);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            // Numeric fields become text by concatenation, so Oil 40 is sent as "40", while IMEI
            // and the name are put in as given.
            inKeys.put("PID", "" + model.getPID());
            inKeys.put("IMEI", model.getIMEI());
            // The request key ProductName is filled from the model's TrackerName.
            inKeys.put("ProductName", model.getTrackerName());
            inKeys.put("TypeID", "" + model.getTypeID());
            inKeys.put("BrandID", "" + model.getBrandID());
            inKeys.put("SeriesID", "" + model.getSeriesID());
            inKeys.put("CatagoryID", "" + model.getCatagoryID());
            inKeys.put("Oil", "" + model.getOil());
            // jsonToModel never sets BrandID, SeriesID, CatagoryID or TeamID. A model fetched with
            // GetModel therefore sends whatever values Product holds for them by default.
            inKeys.put("TeamID", "" + model.getTeamID());
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("ProductUpdateResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("Update", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            // Only the exact lower-case text "true" counts as success. Any other
                            // non-empty Result, such as "false" or "True", moves the loop to the
                            // next entry and then returns false.
                            if (responseResult.getResult().equals("true")) {
                                Log.i("ProductUpdateResult", "result:" + responseResult.getResult());
                                return true;
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("Update", "异常：" + ex.toString());
        }
        return false;
    }


    /**
     * 添加
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param model                   产品
     */

    public Boolean Insert(String SessionUniqueIdentifier, Product model) {
        try {
            // Builds the same keys as Update except PID, which the add request does not carry.
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_productadd);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            inKeys.put("ProductName", model.getTrackerName());
            inKeys.put("IMEI", model.getIMEI());
            inKeys.put("TypeID", "" + model.getTypeID());
            inKeys.put("BrandID", "" + model.getBrandID());
            inKeys.put("SeriesID", "" + model.getSeriesID());
            inKeys.put("CatagoryID", "" + model.getCatagoryID());
            inKeys.put("Oil", "" + model.getOil());
            inKeys.put("TeamID", "" + model.getTeamID());
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("ProductAddResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("Insert", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            // The success test matches Update: only the exact text "true" counts.
                            if (responseResult.getResult().equals("true")) {
                                Log.i("ProductAddResult", "result:" + responseResult.getResult());
                                return true;
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("Insert", "异常：" + ex.toString());
        }
        // As in Update, false does not say whether the server rejected the add or the call itself
        // failed.
        return false;
    }


    /**
     * 发送指令
     *
     * @param SessionUniqueIdentifier 防抵赖
     * @param imei                    IMEI
     * @param command                 指令
     */
    public Boolean SendCommand(String SessionUniqueIdentifier, String imei, String command) {
        try {
            InputStream inStream = _context.getResources().openRawResource(R.raw.soap_sendcommand);
            Map<String, String> inKeys = new HashMap<String, String>();
            inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
            inKeys.put("IMEI", imei);
            // The command text is sent as given together with the device's IMEI. Success means
            // only that the server's Result is exactly "true".
            inKeys.put("Command", command);
            InputStream outStream = GetRespone(inStream, inKeys);
            if (outStream != null) {
                List<String> outKeys = new ArrayList<String>();
                outKeys.add("SendCommandResult");
                Map<String, String> result = parseResponseXML(outStream, outKeys);

                for (Map.Entry<String, String> item : result.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();

                    Log.i("SendCommand", "key:" + key + " value:" + value);
                    if (value != null && value.length() > 0) {

                        ResponseResult responseResult = jsonDeserialize(value);
                        if (responseResult != null && !responseResult.getResult().isEmpty()) {
                            if (responseResult.getResult().equals("true")) {
                                Log.i("SendCommandResult", "result:" + responseResult.getResult());
                                return true;
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("SendCommand", "异常：" + ex.toString());
        }
        // false covers a missing reply, a parse failure and a Result other than "true" alike.
        return false;
    }
}
