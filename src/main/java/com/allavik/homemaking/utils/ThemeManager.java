/*
 * Keeps the current color theme and builds theme-specific colors, color lists, drawables and
 * resource IDs from it. When the single shared instance is created, the theme code is loaded from
 * the ThemePref preferences under THEME_KEY, and setTheme updates both the field and the stored
 * value. Every getter reads mTheme at call time and returns a new object or an ID, so anything
 * built earlier keeps the old theme until it is fetched again. Only THEME_DEFAULT and THEME_RED
 * are handled. Any other value makes the color and ID getters return 0 and the drawable getters
 * return a selector with no states.
 */
package com.allavik.homemaking.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.allavik.homemaking.R;

public class ThemeManager {

	public static final int THEME_DEFAULT = 1;
	public static final int THEME_RED = 2;
	
	/**
	 * The context is static as well, because the constructor reads it before the instance exists.
	 */
	private static ThemeManager mInstance;
	private static Context mContext;
	private int mTheme = 0;
	private static final String THEME_KEY = "theme_key";
	private SharedPreferencesHelper mPreference;
	
	/**
	 * The context is stored before construction because the constructor reads mContext. Only the
	 * first caller's context is used, and its application context is kept rather than the caller's
	 * own.
	 */
	public static ThemeManager getInstance(Context context) {
		if(mInstance == null) {
			mContext = context.getApplicationContext();
			
			mInstance = new ThemeManager();
		}
		
		return mInstance;
	}
	
	/**
	 * Requires mContext to have been set by getInstance; if it is created directly before that,
	 * there is no context to open the preferences with.
	 */
	public ThemeManager() {
		
		mPreference = SharedPreferencesHelper.getInstance(mContext, "ThemePref");
		
		// A theme that has never been saved reads as THEME_DEFAULT, replacing the field's initial
		// 0.
		mTheme = mPreference.getInt(THEME_KEY, THEME_DEFAULT);
	}
	
	/**
	 * Saved at once so the choice survives a restart; views already styled keep their look until
	 * their colors and drawables are fetched again.
	 */
	public void setTheme(int theme) {
		mTheme = theme;
		
		mPreference.setInt(THEME_KEY, theme);
	}
	
	public int getTheme() {
		return mTheme;
	}
	
	/**
	 * Looked up from resources on every call; an unhandled theme leaves 0, which is a fully
	 * transparent color.
	 */
	public int getThemeColor() {
		int color = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			color = mContext.getResources().getColor(R.color.theme_color_default);
			break;
		case THEME_RED:
			color = mContext.getResources().getColor(R.color.theme_color_red);
			break;
		}
		
		return color;
	}
	
	/**
	 * Pressed variant of the theme color; getButtonSelector uses it for the pressed state.
	 */
	public int getThemeColorSelect() {
		int color = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			color = mContext.getResources().getColor(R.color.theme_color_default_select);
			break;
		case THEME_RED:
			color = mContext.getResources().getColor(R.color.theme_color_red_select);
			break;
		}
		
		return color;
	}
	
	public Drawable getButtonSelector() {
		// States are matched in the order added and the first match wins, so the empty state set,
		// which matches everything, must stay last.
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(getThemeColorSelect()));
		selector.addState(new int[] {  }, new ColorDrawable(getThemeColor()));
		return selector;
	}
	
	/**
	 * Returns a resource ID rather than a drawable, so callers load it themselves; 0 is returned
	 * when the theme is not handled, and 0 is never a valid resource ID.
	 */
	public int getSegSelectorResource() {
		int res = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			res = R.drawable.seg_default_selector;
			break;
		case THEME_RED:
			res = R.drawable.seg_red_selector;
			break;
		}
		
		return res;
	}
	
	/**
	 * The reverse of the lists below: selected items get white and all others get the theme color.
	 */
	public ColorStateList getSegTitleColors() {
		// ColorStateList also takes the first matching state set, so selected must come before the
		// empty default; states and colors are paired by index.
		final int[][] states = new int[][] {
			    new int[] { android.R.attr.state_selected }, // selected
			    new int[] {} // default
			};
			 
			final int[] colors = new int[] {
			    Color.WHITE,
			    getThemeColor()
			};
			 
			return new ColorStateList(states, colors);
	}

	/**
	 * Selected text takes the theme color and anything else the fixed text color; getTitleColors
	 * and getTabTextColors follow the same pattern with their own default colors.
	 */
	public ColorStateList getTextColors() {
		final int[][] states = new int[][] {
			    new int[] { android.R.attr.state_selected }, // selected
			    new int[] {} // default
			};
			 
			final int[] colors = new int[] {
			    getThemeColor(),
			    mContext.getResources().getColor(R.color.text)
			};
			 
			return new ColorStateList(states, colors);
	}
	
	public ColorStateList getTitleColors() {
		final int[][] states = new int[][] {
			    new int[] { android.R.attr.state_selected }, // selected
			    new int[] {} // default
			};
			 
			final int[] colors = new int[] {
			    getThemeColor(),
			    mContext.getResources().getColor(R.color.title)
			};
			 
			return new ColorStateList(states, colors);
	}
	
	public ColorStateList getTabTextColors() {
		final int[][] states = new int[][] {
			    new int[] { android.R.attr.state_selected }, // selected
			    new int[] {} // default
			};
			 
			final int[] colors = new int[] {
			    getThemeColor(),
			    mContext.getResources().getColor(R.color.tab_text)
			};
			 
			return new ColorStateList(states, colors);
	}
	
	/**
	 * Pressed, selected and focused all map to the same focus image; in the red theme the
	 * unfocused state reuses the default normal image.
	 */
	public Drawable getEditBgDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.edit_default_bg_focus));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.edit_default_bg_focus));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.edit_default_bg_focus));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.edit_default_bg_normal));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.edit_red_bg_focus));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.edit_red_bg_focus));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.edit_red_bg_focus));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.edit_default_bg_normal));
			break;
		}
		
		return stateListDrawable;
	}	
	
	/**
	 * Each tab drawable follows this pattern: pressed, selected or focused shows the theme's
	 * highlighted image, and any other state shows the default unselected image in both themes.
	 */
	public Drawable getTabMainDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_main_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_main_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_main_default_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_main_default_n));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_main_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_main_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_main_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_main_default_n));
			break;
		}
		
		return stateListDrawable;
	}
	
	public Drawable getTabOrdersDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_orders_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_orders_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_orders_default_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_order_default_n));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_orders_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_orders_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_orders_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_order_default_n));
			break;
		}
		
		return stateListDrawable;
	}	
	
	public Drawable getTabChatDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_chat_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_chat_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_chat_default_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_chat_default_n));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_chat_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_chat_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_chat_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_chat_default_n));
			break;
		}
		
		return stateListDrawable;
	}
	
	public Drawable getTabContactDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_contact_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_contact_default_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_contact_default_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_contact_default_n));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.tab_contact_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mContext.getResources().getDrawable(R.drawable.tab_contact_red_s));
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, mContext.getResources().getDrawable(R.drawable.tab_contact_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.tab_contact_default_n));
			break;
		}
		
		return stateListDrawable;
	}
	
	public int getLocationIconResource() {
		int resource = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			resource = R.drawable.dizhi_default;
			break;
		case THEME_RED:
			resource = R.drawable.dizhi_red;
			break;
		}
		
		return resource;
	}
	
	/**
	 * Only the checked image is themed; the unchecked image is the same in both themes.
	 */
	public Drawable getCheckBoxDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.check_default_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.check));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.check_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.check));
			
		}
		
		return stateListDrawable;
	}
	
	/**
	 * Unlike the tab drawables, both the pressed and the normal image change with the theme here
	 * and in getChatPictureDrawable.
	 */
	public Drawable getChatCameraDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.chat_zx_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.chat_zx_n));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.chat_zx_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.chat_zx_red_n));
			break;
		}
		
		return stateListDrawable;
	}
	
	public Drawable getChatPictureDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		switch(mTheme) {
		case THEME_DEFAULT:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.chat_tp_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.chat_tp_n));
			break;
		case THEME_RED:
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.chat_tp_red_s));
			stateListDrawable.addState(new int[] {  }, mContext.getResources().getDrawable(R.drawable.chat_tp_red_n));
			break;
		}
		
		return stateListDrawable;
	}
	
	/**
	 * This and the bubble and location getters below return a drawable resource ID chosen by
	 * theme, or 0 when the theme is not handled.
	 */
	public int getChatLocalBubbleSelector() {
		int res = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			res = R.drawable.chat_bubble_local_default;
			break;
		case THEME_RED:
			res = R.drawable.chat_bubble_local_red;
			break;
		}
		
		return res;
	}
	
	public int getChatRemoteBubbleSelector() {
		int res = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			res = R.drawable.chat_bubble_remote_default;
			break;
		case THEME_RED:
			res = R.drawable.chat_bubble_remote_red;
			break;
		}
		
		return res;
	}
	
	public int getChatLocalBubbleResource() {
		int res = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			res = R.drawable.chat_local_default;
			break;
		case THEME_RED:
			res = R.drawable.chat_local_red;
			break;
		}
		
		return res;
	}
	
	public int getChatRemoteBubbleResource() {
		int res = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			res = R.drawable.chat_remote_default;
			break;
		case THEME_RED:
			res = R.drawable.chat_remote_red;
			break;
		}
		
		return res;
	}
	public int getChatLocationResource() {
		int res = 0;
		switch(mTheme) {
		case THEME_DEFAULT:
			res = R.drawable.chat_location_default_selector;
			break;
		case THEME_RED:
			res = R.drawable.chat_location_red_selector;
			break;
		}
		
		return res;
	}
}
