/*
 * String keys and numeric action codes shared by the request classes.
 */
package com.allavik.hy_android_comm.AsyncHttp;

public class RequestConstants {

	public static final String RESULT_CONTENT = "content";
	public static final String RESULT_STATUS_CODE = "statusCode";

	public static final int ACTION_POST = 2;
	public static final int ACTION_GET = 1;
}
