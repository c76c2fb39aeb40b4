/*
 * Pairs the password-recovery result codes 1000 and 1001 with their user-facing messages.
 * valueOf(int) maps a code to its constant and returns null for any other code, so callers must
 * handle a missing match.
 */
package com.allavik.homemaking.constants;

public enum FindPasswordResultEnum {
	
	FIND_RESULT_OK(1000,"发送找回密码邮件成功"),
	
	FIND_RESULT_FAILED(1001, "该用户还未设置邮箱， 请拨打5550100找回密码");
	
	private int id;
	
	private String description;
	
	private FindPasswordResultEnum(int id, String description){
		this.id = id;
		this.description = description;
	}
	
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	public static FindPasswordResultEnum valueOf(int id){
		FindPasswordResultEnum result = null;
		for(FindPasswordResultEnum value : values()){
			if(value.getId() == id){
				result = value;
				break;
			}
		}
		
		return result;
	}

}
