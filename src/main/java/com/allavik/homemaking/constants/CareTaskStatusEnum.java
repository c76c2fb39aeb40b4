/*
 * Defines the care task states, each with a numeric id, a description and the ids of the states it
 * may move to. valueOf(int) maps stored ids back to constants. validateStatusChange checks a
 * proposed move against the current state's list, so the arrays in the constants form the whole
 * transition table.
 */
package com.allavik.homemaking.constants;

public enum CareTaskStatusEnum {
		
	CREATED(1, "任务创建", new int[]{2}),
	SIGN_IN(2, "签到", new int[]{3,7}),
	SIGN_IN_CONFIRMED(3, "签到确认", new int[]{4,6,7}),
	SIGN_OUT(4, "签退", new int[]{5,6,7}),
	/**
	 * SIGN_OUT_CONFIRMED and CANCEL list no next states, so no change away from them validates.
	 */
	SIGN_OUT_CONFIRMED(5, "任务完成",new int[]{}),
	DISPUTE(6, "存在争议",new int[]{7}),
	CANCEL(7, "任务取消", new int[]{});
	
	private int id;
	
	private String description;
	
	private int[] nextStatusIds;
	
	private CareTaskStatusEnum(int id, String description, int[] nextStatusIds){
		this.id = id;
		this.description = description;
		this.nextStatusIds = nextStatusIds;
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
	
	



	/**
	 * @return the nextStatusIds
	 */
	public int[] getNextStatusIds() {
		return nextStatusIds;
	}


	/**
	 * Returns null for an unknown id, unlike the built-in valueOf(String), which throws.
	 */
	public static CareTaskStatusEnum valueOf(int id){
		CareTaskStatusEnum result = null;
		for(CareTaskStatusEnum status : values()){
			if(status.getId() == id){
				result = status;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Example: from SIGN_IN (next 3 and 7) to CANCEL (id 7) returns true, while to SIGN_OUT (id 4)
	 * it returns false.
	 */
	public static boolean validateStatusChange(CareTaskStatusEnum currentStatus, 
			CareTaskStatusEnum nextStatus){
		int[] ids = currentStatus.getNextStatusIds();
		if(ids.length == 0){
			return false;
		}
		
		boolean result = false;
		for(Integer nextStatusId : ids){
			if(nextStatusId == nextStatus.getId()){
				result = true;
				break;
			}
		}
		
		return result;
	}
}
