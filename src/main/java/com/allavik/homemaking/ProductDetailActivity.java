/*
 * Shows one staff member's detail page built from the Staff and CareCategory parcelables passed in
 * the launching intent. Name, address, avatar and price are filled at once, and then working hours
 * and an intro are fetched from AppServer. The two requests run one after the other, because the
 * intro request is issued from inside the working-hours callback, and one loading dialog covers
 * both. The call button dials a fixed number. The reserve button forwards the same two extras to
 * ProductReserveActivity, going through LoginActivity first when no member is logged in.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.server.bean.StaffIntro;
import com.allavik.homemaking.server.bean.WorkingHour;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

public class ProductDetailActivity extends BaseActivity {
	private Staff mStaff;
	private CareCategory mCareCategory;
	private TextView mWorkText, mIntroText;
	private LoadingDialog mLoadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the views already exist by the time the base
		// class's onCreate runs.
		setContentView(R.layout.activity_product_detail);
		super.onCreate(savedInstanceState);
		// Both extras are read without a null check, so the caller must supply "staff1" and
		// "category"; the same keys are forwarded when reserving.
		mStaff = (Staff) getIntent().getParcelableExtra("staff1");
		mCareCategory = (CareCategory) getIntent().getParcelableExtra(
				"category");
		mLoadingDlg = new LoadingDialog(this);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.detail_info);
		ImageView itemAvatarImg = (ImageView) findViewById(R.id.item_avatar);
		TextView itemTitleText = (TextView) findViewById(R.id.item_title);
		TextView itemAddrText = (TextView) findViewById(R.id.item_address);
		mIntroText = (TextView) findViewById(R.id.introDetail);
		TextView priceLabelText = (TextView) findViewById(R.id.price_label);
		TextView priceText = (TextView) findViewById(R.id.price);
		mWorkText = (TextView) findViewById(R.id.workDetail);
		Button callBtn = (Button) findViewById(R.id.btnPhone);
		AppUtils.setBackgroundDrawable(callBtn, ThemeManager.getInstance(this)
				.getButtonSelector());
		Button beginReserveBtn = (Button) findViewById(R.id.btnBeginReserve);
		AppUtils.setBackgroundDrawable(beginReserveBtn, ThemeManager
				.getInstance(this).getButtonSelector());
		beginReserveBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
		// With no portrait path the default avatar is set directly; otherwise the path is appended
		// to the static host, and the default avatar is also passed to the loader as its fallback
		// image.
		if (mStaff.getPortraitUrl() != null) {
			WebImage.getInstance(this).loadImage(
					AppConstants.getStaticHost() + mStaff.getPortraitUrl(),
					R.drawable.default_avatar, itemAvatarImg);
		} else {
			itemAvatarImg.setImageResource(R.drawable.default_avatar);
		}
		itemTitleText.setText(mStaff.getRealName());
		itemAddrText.setText(mStaff.getCity() + mStaff.getAddress());
		// Fall back to the category when the staff has none of its own
		Integer careId = mStaff.getCareCategory();
		if (careId == null) {
			careId = mCareCategory.getId();
		}
		// careId is unboxed for these comparisons; ids 8 and 6 each get their own label text, and
		// every other id falls through to the third label.
		if (careId == 8) {
			priceLabelText.setText("每次价格: ");
		} else if (careId == 6) {
			priceLabelText.setText("全套价格: ");
		} else {
			priceLabelText.setText("每套价格: ");
		}
		// The staff's own price wins and the category price is the fallback; when both are null
		// the price view keeps its layout text. Example: a unit price of 120.0 is shown as ￥120.0,
		// since Double's string form keeps the decimal.
		Double unitPrice = mStaff.getUnitPrice();
		if (unitPrice == null) {
			unitPrice = mCareCategory.getUnitPrice();
		}
		if (unitPrice != null) {
			priceText.setText("￥" + unitPrice);
		}

		loadDetail();
	}

	/**
	 * Shows the loading dialog and then fetches working hours; the dialog is dismissed only in the
	 * nested intro callback, so it stays up until both requests have answered.
	 */
	private void loadDetail() {
		mLoadingDlg.show();
		AppServer.getInstance(this).getNurseWorkingHour(mStaff.getId(),
				new OnAppRequestFinished() {

					@Override
					public void onAppRequestFinished(int resultCode,
							String message, Object data) {
						if (resultCode == AppServer.REQUEST_SUCCESS) {
							WorkingHour wh = (WorkingHour) data;
							// A null general rule becomes an empty string so the builder can start
							// from it, and each listed rule is then added on a new line. Example:
							// rule "A" with list [x, y] gives "A\nx\ny", and a null rule with the
							// same list gives "\nx\ny".
							String generalRule = wh.getGeneralRule() == null ? ""
									: wh.getGeneralRule();
							StringBuilder sb = new StringBuilder(generalRule);
							if (wh.getRuleList() != null) {
								for (int i = 1; i <= wh.getRuleList().size(); i++) {
									sb.append("\n"
											+ wh.getRuleList().get(i - 1));
								}
							}
							mWorkText.setText(sb.toString());

						}
						// The intro is requested after the working hours, whatever their result
						AppServer.getInstance(ProductDetailActivity.this)
								.getNurseIntro(mStaff.getId(),
										new OnAppRequestFinished() {

											@Override
											public void onAppRequestFinished(
													int resultCode,
													String message, Object data) {
												// On failure the intro view keeps its current text,
												// but the dialog is still dismissed, so the page
												// never stays blocked.
												if (resultCode == AppServer.REQUEST_SUCCESS) {
													StaffIntro intro = (StaffIntro) data;
													mIntroText
															.setText(intro.getIntro());
												}

												mLoadingDlg.dismiss();
											}
										});

					}
				});
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first; only the two buttons wired in onCreate are
		// handled here.
		super.onClick(v);
		if (v.getId() == R.id.btnPhone) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
			startActivity(intent);
		} else if (v.getId() == R.id.btnBeginReserve) {
			// Logged-in members go straight to reservation; others are sent to login with
			// LOGIN_REQUEST, so that onActivityResult can resume the same reservation.
			if (MemberUtils.getInstance(this).haveLogin()) {
				Intent intent = new Intent(this, ProductReserveActivity.class);
				intent.putExtra("staff1", mStaff);
				intent.putExtra("category", mCareCategory);
				startActivity(intent);
			} else {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivityForResult(loginIntent, LoginActivity.LOGIN_REQUEST);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login for LOGIN_REQUEST continues to reservation, with the same extras
		// as the direct path; any other result leaves the user on this page.
		if (requestCode == LoginActivity.LOGIN_REQUEST && resultCode == LoginActivity.LOGIN_RESULT_SUCCESS) {
			Intent intent = new Intent(this, ProductReserveActivity.class);
			intent.putExtra("staff1", mStaff);
			intent.putExtra("category", mCareCategory);
			startActivity(intent);
		}
	}

}
