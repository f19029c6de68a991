package com.brabevel.lunchkaki.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.BlockListAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.OnMoreListener;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Blocks;
import com.brabevel.lunchkaki.models.Users;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists blocked users from local storage, 20 at a time, loading another page when the list asks
 * for more.
 */
public class BlockListActivity extends AbstractActivity implements
        OnMoreListener {

    private BlockListAdapter mAdapter;
    private SuperListview mList;
    /** Blocks that getBlocks read but could not show; the next offset counts them too. */
    private int blocks_skipped = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        ActivityHistoryManager.addNewActivity(this);

        super.setHeaderTitle(R.string.title_activity_block_list);
        super.handleOnClickForLayoutMain();
        super.handleBody(R.layout.activity_block_list);
        super.handleForMore();

        ((TextView) findViewById(R.id.empty_message)).setText(R.string.no_block_available_yet);

        ArrayList<String> items = new ArrayList<String>();
        mAdapter = new BlockListAdapter(this, items);
        // The same adapter is also assigned to the inherited adapter field.
        adapter = mAdapter;

        mList = (SuperListview) findViewById(R.id.list);

        // The first page is loaded before the adapter is attached.
        getBlocks();

        mList.setAdapter(mAdapter);
        mList.setupMoreListener(this, 1);
    }

    public void getBlocks() {
        Blocks blocks = new Blocks(self);
        Users users = new Users(self);

        // The offset is the current row count plus the blocks skipped, so each call fetches the
        // next 20. For example, with 40 rows shown and none skipped it asks for rows 40 to 59.
        JSONArray blocks_array = blocks.getBlocksWithLimit(mAdapter.data.size() + blocks_skipped, 20);

        String user_ids = self.getUserIdsByJSONArray(blocks_array);

        JSONObject users_json = users.getUsersByIds(user_ids);

        JSONObject user_info;

        for(int i = 0; i < blocks_array.length(); i++) {
            try {
                // Each row is the blocked user's JSON with the block record nested under "blocks".
                // A block whose user_id is absent from users_json is skipped, and the rest of the
                // page still loads.
                user_info = users_json.getJSONObject(blocks_array.getJSONObject(i).getString("user_id"));
                user_info.put("blocks", blocks_array.getJSONObject(i));
                user_info.put("show_button", "no");

                mAdapter.data.add(user_info.toString());
            } catch (Exception e) {
                blocks_skipped++;
                e.printStackTrace();
            }
        }

        // An empty page skips the refresh.
        if(blocks_array.length() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore,
                            int maxLastVisiblePosition) {
        getBlocks();
    }
}
