/*
 * Lists the tasks of one order, with the order id and staff name taken from the launching intent.
 * MemberUtils fetches the tasks once in onCreate, and on success they replace the inner adapter's
 * data. Each row is a TaskItemView filled from its Task and labelled with the same staff name.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.adapter.items.TaskItemView;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Task;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.List;

public class TaskListActivity extends BaseActivity {
    private LoadingDialog mLoadingDlg;
    private TaskAdapter mAdapter;
    private long mOrderId;
    private String mStaffName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_task_list);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.task_list);

        // A missing order id becomes 0, which is both displayed and sent in the task request.
        mOrderId = getIntent().getLongExtra("orderId", 0);
        mStaffName = getIntent().getStringExtra("staffName");
        // A missing name becomes an empty string, so rows show a blank name rather than passing
        // null to setText.
        if (mStaffName == null) {
            mStaffName = "";
        }

        TextView orderNo = (TextView) findViewById(R.id.orderNo);
        orderNo.setText(String.valueOf(mOrderId));

        mAdapter = new TaskAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);

        loadTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void loadTask() {
        MemberUtils.getInstance(this).getTaskList(mOrderId, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String message, Object data) {
                if (code == AppServer.REQUEST_SUCCESS) {
                    List<Task> tasks = (List<Task>) data;
                    mAdapter.setData(tasks);
                } else {
                    // On failure the server's message is toasted and the list is left as it was,
                    // empty on first load.
                    AppUtils.showToast(TaskListActivity.this, message);
                }
            }
        });
    }


    /**
     * Inner, not static, so rows can read the activity's mStaffName.
     */
    class TaskAdapter extends CustomBaseAdapter {

        public TaskAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getItemView(int position, Object data, View convertView, ViewGroup parent) {
            TaskItemView v = null;
            if (convertView == null) {
                // The staff name is set only when a row view is first created, since it is the
                // same for every task; recycled views keep it.
                v = new TaskItemView(mContext);
                convertView = v;
                v.mItemName.setText(mStaffName);
            } else {
                v = (TaskItemView) convertView;
            }

            Task task = (Task) data;
            // Per-task fields are refreshed on every call, as a recycled view may still hold
            // another task's data.
            v.setData(task);
            return convertView;
        }
    }
}
