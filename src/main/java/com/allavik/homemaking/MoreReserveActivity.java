/*
 * Shows every care category in a grid and routes a tapped category to one of two screens.
 * Categories come from the list cached in MainApplication when it is non-empty. Otherwise they are
 * fetched from AppServer, and the result is both shown and cached for later visits. mCategoryList
 * mirrors the adapter's data so onItemClick can map a position back to its category. A few fixed
 * category ids lead to the product detail page through a staff lookup; all others open the staff
 * search screen with the category as an extra.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

public class MoreReserveActivity extends BaseActivity  implements AdapterView.OnItemClickListener {

    private GridView mGridView;
    private GridCellAdapter mGridCellAdapter;
    private LoadingDialog mLoadingDlg;

    private List<CareCategory> mCategoryList;

    /**
     * Uses the view-holder pattern: a recycled cell already carries its holder in its tag, so
     * findViewById runs only when a cell is first inflated.
     */
    class GridCellAdapter extends CustomBaseAdapter {

        public GridCellAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getItemView(int position, Object data, View view, ViewGroup viewGroup) {

            CareCategory category = (CareCategory) data;
            ViewHolder viewHolder ;
            if(view == null) {
                // Inflated without a parent, so the cell takes its layout params from the grid.
                view = mInflater.inflate(R.layout.item_reserve_cell, null);
                viewHolder = new ViewHolder();
                viewHolder.cellImage = (ImageView) view.findViewById(R.id.cell_image);
                viewHolder.cellText = (TextView) view.findViewById(R.id.cell_text);

                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The icon path is appended directly to getStaticHost(), with no separator added
            // between them.
            WebImage.getInstance(mContext).loadImage(AppConstants.getStaticHost() + category.getIconUrl(), viewHolder.cellImage);
            viewHolder.cellText.setText(category.getDescription());

            return view;
        }

        class ViewHolder {
            public ImageView cellImage;
            public TextView cellText;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_more_reserve);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.all_categories);

        mGridView = (GridView) findViewById(R.id.grid);
        mGridCellAdapter = new GridCellAdapter(this);
        mGridView.setAdapter(mGridCellAdapter);
        mGridView.setOnItemClickListener(this);

        mLoadingDlg = new LoadingDialog(this);

        loadCategory();
    }

    private void loadCategory() {
        List<CareCategory> categoryList = MainApplication.getCategoryList();
        // An empty cached list is treated like a missing one and triggers a fetch.
        if(categoryList != null && categoryList.size() != 0) {
            mCategoryList = categoryList;
            mGridCellAdapter.setData(categoryList);
        }
        else {
            mLoadingDlg.show();
            AppServer.getInstance(this).getAllCategories(new OnAppRequestFinished() {
                @Override
                public void onAppRequestFinished(int status, String error, Object object) {
                    // On failure nothing is shown or cached and mCategoryList stays null; the
                    // dialog is dismissed either way.
                    if (status == AppServer.REQUEST_SUCCESS) {
                        List<CareCategory> categoryList = (List<CareCategory>) object;
                        mGridCellAdapter.setData(categoryList);
                        mCategoryList = categoryList;
                        // Caching here lets later openings of this screen skip the request.
                        MainApplication.setCategoryList(categoryList);
                    }
                    mLoadingDlg.dismiss();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes straight into mCategoryList, which is set alongside the adapter
        // data, so both hold the same order.
        CareCategory category = mCategoryList.get(position);

        // these categories open the product detail page instead of the staff search
        if(category.getId() == AppConstants.ZHUDONGHUANAI_CAREID || category.getId() == AppConstants.YIJIANTONG_CAREID || category.getId() == AppConstants.JUJIABAO_CAREID || category.getId() == AppConstants.CHIYAOTIXING_CAREID) {
            startProductDetail(category);
        }
        else {
            startSearchStaff(category);
        }

    }

    private void startSearchStaff(CareCategory category) {
        Intent intent = new Intent(this, ReserveSearchActivity.class);
        // A putExtra with an object requires CareCategory to be Serializable or Parcelable.
        intent.putExtra("category", category);
        startActivity(intent);
    }

    private void startProductDetail(final CareCategory category) {
            mLoadingDlg.show();
            // Passes zero for latitude, longitude and the last argument; only the first returned
            // staff member is used.
            AppServer.getInstance(this).searchStaffByCategoryAndLocation(category.getId(), 0.0, 0.0, 0, new OnAppRequestFinished() {
                @Override
                public void onAppRequestFinished(int status, String error, Object object) {
                    // Dismissed first, so no outcome below leaves the dialog showing.
                    mLoadingDlg.dismiss();
                    if (status == AppServer.REQUEST_SUCCESS) {
                        List<Staff> staffs = (List<Staff>) object;
                        // An empty result shows a fixed toast instead of opening the detail page.
                        if(staffs.size() > 0) {
                            Staff staff = staffs.get(0);

                            Intent intent = new Intent(MoreReserveActivity.this, ProductDetailActivity.class);
                            // The staff member goes under the key "staff1", together with the
                            // category.
                            intent.putExtra("staff1", staff);
                            intent.putExtra("category", category);
                            startActivity(intent);
                        }
                        else {
                            AppUtils.showToast(MoreReserveActivity.this,"该分类不可用");
                        }
                    }
                    else {
                        AppUtils.showToast(MoreReserveActivity.this,error);
                    }
                }
            });

    }
}
