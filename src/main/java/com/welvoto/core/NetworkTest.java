/*
 * Checks that the SOAP service can be reached by posting the bundled hello request through the
 * inherited GetRespone and reading the HelloResult element with parseResponseXML.
 */
package com.welvoto.core;

import android.content.Context;
import android.util.Log;

import com.welvoto.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 网络连通性调试方法
 * */
public class NetworkTest extends WebServiceUtil {

	protected Context _context;

	public NetworkTest(Context context) {
		this._context = context;
	}

	/**
	 * Returns true only when HelloResult is exactly "Hello". A failed request gives a null stream,
	 * which parseResponseXML turns into an empty map, so the loop finds nothing and false is
	 * returned.
	 */
	public Boolean Hello() {
		boolean blnResult = false;
		try {
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_hello);
			InputStream outStream = this.GetRespone(inStream, null);//发送请求获取信息
			String paramKey = "HelloResult";//要取的参数名称在webservice文档中对应到标签名称
			List<String> listKeys = new ArrayList<String>();
			listKeys.add(paramKey);
			Map<String, String> mapResult = this.parseResponseXML(outStream,listKeys);//获取参数值
			Iterator<Map.Entry<String, String>> it = mapResult.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (paramKey.equals(key) && value.equals("Hello")) {//判断是否是要取的参数
					blnResult = true;
					Log.i("Hello", "value:" + value);
					break;
				}
			}
		} catch (Exception e) {
			Log.e("Hello", "异常:" + e.toString());
		}
		return blnResult;
	}

}
