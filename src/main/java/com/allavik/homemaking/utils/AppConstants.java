/*
 * Holds app-wide settings: server endpoints, key names, category and care codes, and action and
 * message type codes. The host and port fields for the static, web, REST and message servers are
 * mutable and start at built-in defaults. updateHost replaces all of them from a HostInfo and also
 * refreshes AppServer.HOST, and getStaticHost joins the current static host and port.
 * getCategoryDesc maps a category code to its display text. Every member is static, so a change
 * made by updateHost is seen by every later reader of these fields.
 */
package com.allavik.homemaking.utils;

import com.allavik.homemaking.server.AppServer;
import com.allavik.hy_android_comm.host.HostInfo;

public class AppConstants {

	/**
	 * Left non-final so updateHost can replace it; the static, REST and message host values carry
	 * their scheme, while WEB_HOST is stored without one.
	 */
	public static String STATIC_HOST = "http://static.hm-service.example";
	public static int STATIC_PORT = 80;
	
	public static String WEB_HOST = "www.hm-service.example";
	public static int WEB_PORT = 80;
	
	public static String REST_HOST = "http://rest.hm-service.example";
	public static int REST_PORT = 80;
	
	public static String MQTT_HOST = "http://msg.hm-service.example";
	public static int MQTT_PORT = 1883;
	
	/**
	 * Final, so unlike the hosts above it is never changed by updateHost; the port is kept as a
	 * string.
	 */
	public static final String LINPHONE_HOST = "203.0.113.10";
	public static final String LINPHONE_PORT = "5060";
	
	/**
	 * Built once when the class loads, from the default hosts, so a later updateHost changes
	 * neither this nor HELP_URL; the scheme is added here because WEB_HOST has none.
	 */
	public static final String UPDATE_URL = "http://"+WEB_HOST+"/web/pkg/android/userupdate.json";
	public static final String HELP_URL = REST_HOST+"/mobile/help.html";

	public static final String MQTT_TOPIC = "mbus";
	
	public static final String CLIENT_AGENT = "User";
	
	public static final String PREF_FIRST_RUN = "first_run";
	
	public static final String SHOW_WIZARD = "show_wizard";
	public static final String SIGN_IN_CONFIRM_PREF = "sign_in_confirm_pref";
	public static final String SIGN_OUT_CONFIRM_PREF = "sign_out_confirm_pref";
	public static final String LAST_MESSAGE_DATE_PREF = "last_message_date_pref";
	/**
	 * Begins and ends with a slash, so it can be joined between a base directory and a file name
	 * without adding separators.
	 */
	public static final String CACHE_DIR = "/Homemaking/cache/";
	
	public static final String AUTO_LOGIN_PREF = "autologin_pref";
	
	public static final String CITY_ITEM_NAME_PREF = "city_name_pref";
	public static final String CITY_ITEM_COVERED_PREF = "city_covered_pref";
	public static final String CITY_ITEM_ID_PREF = "city_id_pref";
	public static final String CITY_ITEM_PROVINCE_ID_PREF = "city_province_id_pref";
	public static final String CITY_ITEM_INITIAL_PREF = "city_initial_pref";
	
	public static final String TUTORIALS_INDEX_PREF = "tutorials_index_pref";
	public static final String TUTORIALS_SEARCH_PREF = "tutorials_search_pref";
	public static final String TUTORIALS_MAP_PREF = "tutorials_map_pref";
	public static final String TUTORIALS_RESERVE_PREF = "tutorials_reserve_pref";
	public static final String TUTORIALS_MEMBER_PREF = "tutorials_member_pref";
	public static final String TUTORIALS_CHAT_PREF = "tutorials_chat_pref";
	
	public static final String DEFAULT_CONTACT_ID = "default_contact_id";
	public static final String DEFAULT_CONTACT_ADDRESS_PREF = "default_contact_address_pref";
	public static final String DEFAULT_CONTACT_CITY_PREF = "default_contact_city_pref";
	public static final String DEFAULT_CONTACT_NAME_PREF = "default_contact_name_pref";
	public static final String DEFAULT_CONTACT_PHONE_PREF = "default_contact_phone_pref";
	public static final String DEFAULT_CONTACT_PROVINCE_PREF = "default_contact_province_pref";
	
	public static final int CATEGORY_CARE = 11; //康复护理
	public static final int CATEGORY_NANNY = 20; //保姆
	public static final int CATEGORY_CLEAN = 21; //清洁
	public static final int CATEGORY_WASH = 22; //清洗
	public static final int CATEGORY_HOURLY = 23; //钟点
	public static final int CATEGORY_REPAIR = 24; //维修
	
	public static final int JINGSHENWEIJIE_CAREID = 105;
	public static final int JINJIYUANZHU_CAREID = 104;
	public static final int JUJIABAO_CAREID = 109;
	public static final int YIJIANTONG_CAREID = 110;
	public static final int ZHUDONGHUANAI_CAREID = 111;
	public static final int LINTUO_CAREID = 112;
	public static final int CHIYAOTIXING_CAREID = 113;
	
	public static final int AVATAR_SIZE = 150;
	
	/**
	 * ACTION_SIGN_IN shares the value 2 with TYPE_ACTION below, so a code only has meaning
	 * together with the set it belongs to.
	 */
	public static final int ACTION_SIGN_IN = 2;
	public static final int ACTION_SIGN_IN_CONFIRM = 3;
	public static final int ACTION_SIGN_OUT = 4;
	public static final int ACTION_SIGN_OUT_CONFIRM = 5;
	
	public static final int TYPE_MESSAGE_TEXT = 1;
	public static final int TYPE_ACTION = 2;
	public static final int TYPE_MESSAGE_IMAGE = 3;
	public static final int TYPE_MESSAGE_VOICE = 4;
	
	/**
	 * Reads the fields at call time and joins them with a colon, so host h and port 80 give h:80,
	 * reflecting the last updateHost.
	 */
	public static String getStaticHost() {
		return STATIC_HOST + ":" +STATIC_PORT;
	}
	
	/**
	 * AppServer.HOST is derived as REST host, colon, port and a trailing slash, so host r and port
	 * 8080 give r:8080/; it must be set after REST_HOST and REST_PORT are assigned.
	 */
	public static void updateHost(HostInfo hostInfo) {
		STATIC_HOST = hostInfo.getStaticHost();
		STATIC_PORT = hostInfo.getStaticPort();
		
		REST_HOST = hostInfo.getRestHost();
		REST_PORT = hostInfo.getRestPort();
		AppServer.HOST = REST_HOST+":"+REST_PORT+"/";
		
		WEB_HOST = hostInfo.getWebHost();
		WEB_PORT = hostInfo.getWebPort();
		
		MQTT_HOST = hostInfo.getMqttHost();
		MQTT_PORT = hostInfo.getMqttPort();
	}
	
	/**
	 * Only the six CATEGORY codes are matched; any other code, such as 12, falls to default and
	 * returns an empty string.
	 */
	public static String getCategoryDesc(int categoryCode) {
		String desc = "";
		switch(categoryCode) {
		case CATEGORY_CARE:
			desc = "康复护理";
			break;
		case CATEGORY_NANNY:
			desc = "保姆";
			break;
		case CATEGORY_CLEAN:
			desc = "清洁";
			break;
		case CATEGORY_WASH:
			desc = "清洗";
			break;
		case CATEGORY_HOURLY:
			desc = "钟点";
			break;
		case CATEGORY_REPAIR:
			desc = "家电/管道维修";
			break;
		default:
			break;
		}
		return desc;
	}
}
