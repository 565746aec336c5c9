/*
 * Both fields stay null until set; their names are spelled like the reply's keys, as in
 * {"Result":"s1","OutMsg":""}.
 */
package com.welvoto.core.data;

/**
 * 服务返回的JSON信封：Result为结果，OutMsg为错误码或说明
 **/
public class ResponseResult {

	private String Result;
	private String OutMsg;

	public String getResult() {
		return Result;
	}

	public void setResult(String result) {
		Result = result;
	}

	public String getOutMsg() {
		return OutMsg;
	}

	public void setOutMsg(String outMsg) {
		OutMsg = outMsg;
	}
}
