/*
 * Sends SOAP requests built from XML templates and pulls element text out of the responses.
 * GetRespone reads a template stream, replaces each $name placeholder from the parameter map,
 * POSTs it to AppBase.SERVICE_URL and returns the response stream or null. The caller then hands
 * that stream, with the wanted element names, to parseResponseXML, which closes it and returns a
 * name-to-text map.
 */
package com.welvoto.core;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/*动态WebService工具类 */
public class WebServiceUtil {

	/**
	 * 以POST方式发送SOAP请求，成功(HTTP 200)时返回响应流，否则返回null
	 */
	public InputStream GetRespone(InputStream inStream,
			Map<String, String> params) {
		try {
			String soap = this.readSoapFile(inStream,params);
			Log.i("GetRespone", "SERVICE_URL:" + AppBase.SERVICE_URL);
			Log.i("GetRespone", "soap:" + soap);
			byte[] data = soap.getBytes();
			URL url = new URL(AppBase.SERVICE_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			// Both connecting and reading give up after 5 seconds; a timeout throws, is logged and
			// ends in a null return.
			conn.setReadTimeout(5 * 1000);
			conn.setConnectTimeout(5 * 1000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("Content-Length", String.valueOf(data.length)); // 设置请求头
			OutputStream outStream = conn.getOutputStream();
			outStream.write(data);
			outStream.flush();
			outStream.close();
			Log.i("GetRespone", "getResponseCode:" + conn.getResponseCode());
			// Any status other than 200 also returns null.
			if (conn.getResponseCode() == 200) {
				Log.i("GetRespone", "获取数据成功");
				return conn.getInputStream();
			}
		} catch (Exception e) {
			Log.e("GetRespone", "获取数据异常:" + e.toString());
		}
		return null;
	}

	// 读取SOAP文件并且替换参数
	private String readSoapFile(InputStream inStream,
			Map<String, String> params) throws Exception {
		byte[] data = this.readInputStream(inStream);
		String soapxml = new String(data);
		return this.replace(soapxml, params);
	}

	// 根据输入流获取流byte
	byte[] readInputStream(InputStream inputStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		// Copies the stream in 1024-byte chunks until read returns -1, then also closes the source
		// stream, so the caller's template stream cannot be read again.
		while ((len = inputStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inputStream.close();
		return outSteam.toByteArray();
	}

	// 替换参数
	private String replace(String xml, Map<String, String> params)
			throws Exception {
		String result = xml;
		if (params != null && !params.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				// Each key becomes the regex \$key; for the key UserName, every "$UserName" in the
				// template is replaced. quoteReplacement makes any $ or \ in the value literal,
				// and keys are applied in the map's iteration order.
				String paramName = "\\$" + entry.getKey();
				Pattern pattern = Pattern.compile(paramName);
				Matcher matcher = pattern.matcher(result);
				if (matcher.find()) {
					result = matcher.replaceAll(Matcher.quoteReplacement(entry.getValue()));
				}
			}
		}
		return result;
	}

	/** 解析xml文件获取参数 */
	public Map<String, String> parseResponseXML(InputStream inStream,
			List<String> keys) {
		// On failure the map holds whatever was collected so far, and it is empty when the stream
		// is null.
		Map<String, String> mapResult = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			String itemName = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					Log.i("parseResponseXML", "Start document");
					break;
				case XmlPullParser.END_DOCUMENT:
					Log.i("parseResponseXML", "End document");
					break;
				case XmlPullParser.START_TAG:
					Log.i("parseResponseXML", "Start tag");
					try {
						for (int i = 0; i < keys.size(); i++) {
							String key = keys.get(i);
							// itemName records a start tag whose name is one of the requested
							// keys.
							if (key.equals(parser.getName())) {
								itemName = parser.getName();
								Log.i("parseResponseXML", "item Name:" + itemName);
								break;
							}
						}
					} catch (Exception e) {
					}
					break;
				case XmlPullParser.END_TAG:
					Log.i("parseResponseXML", "End tag");
					// Clearing on every end tag means only text that comes before the first
					// closing tag after a requested element's start is stored.
					itemName = "";// 只取参数节点内的文本
					break;
				case XmlPullParser.TEXT:
					if (itemName != null && itemName.length() > 0) {
						try {
							// A repeated element overwrites the earlier value, so the map keeps
							// the last occurrence.
							mapResult.put(itemName, parser.getText());
							Log.i("parseResponseXML",itemName + ":" + parser.getText());
						} catch (Exception e) {
							mapResult.put(itemName, "");
							Log.i("parseResponseXML", itemName + ": exception:"+ e.toString());
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e("parseResponseXML", "异常:" + e.toString());
		} finally {
			try {
				// Closing the response stream here releases the connection opened by GetRespone,
				// so callers must not read the stream afterwards.
				if (inStream != null) inStream.close();// 关闭响应流，释放连接
			} catch (Exception e) {
			}
		}
		return mapResult;
	}

	/**
	 * Performs the same hello round trip as NetworkTest.Hello but loads the template from the
	 * classpath. It returns the HelloResult text, or "Error" when that element is absent or
	 * anything throws.
	 */
	public String Test() {
		try {
			 InputStream inStream =getClass().getClassLoader().getResourceAsStream("Soap_Hello.xml");
			InputStream outStream =
			this.GetRespone(inStream,null);
			String paramKey = "HelloResult";
			List<String> listKeys = new ArrayList<String>();
			listKeys.add(paramKey);
			Map<String, String> mapResult = this.parseResponseXML(outStream,listKeys);
			Iterator<Map.Entry<String, String>> it = mapResult.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (paramKey.equals(key)) {
					return value;
				}
			}
			return "Error";
		} catch (Exception e) {
			return "Error";
		}
	}
}
