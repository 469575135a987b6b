/*
 * Builds a four-column grid from a JSON array of objects and shows a banner above it. The array
 * comes from a stored preference or, when that string is empty or shorter than 8 characters, from
 * a bundled asset. Each cell shows a title and a rounded thumbnail, and a tap opens
 * MediaWebActivity with two fields of that object as extras. initData calls loadItems, which
 * relies on initView having already set pojieRecycler.
 */
package com.cyrovia.md5.app.parse;

import app.core.StringDecoder;
import app.util.DisplayUtil;
import app.banner.AdLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import app.prompt.BasePresenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoJieFragment extends BaseFragment {

    @Override
    public void initData() {
        this.loadItems();
    }

    @Override
    public void initView() {
        this.pojieRecycler = (RecyclerView) mRootView.findViewById(R.id.pojieRv);
        new AdLoader(getActivity()).showDefaultBanner((ViewGroup) mRootView.findViewById(R.id.bannerLl));
    }

    @Override
    public void initListener() {

    }

    /**
     * Binds one JSON object per cell: a title field goes into titleTv, and an image URL field is
     * loaded through Glide with corners rounded to 4 dp. optString gives an empty string for a
     * missing field.
     */
    public class PojieAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

        public PojieAdapter(List<JSONObject> data) {
            super(R.layout.item_home_pojie, data);
        }

        @Override
        public void convert(BaseViewHolder helper, JSONObject item) {
            String name = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            helper.setText(R.id.titleTv, name);

            ImageView rightIv = helper.getView(R.id.thumb);
            RequestBuilder<Drawable> rb = Glide.with(APP.context).load(item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            RequestOptions rro = RequestOptions.bitmapTransform(new RoundedCorners(DisplayUtil.dpToPx(APP.context, 4.0F)));
            rb.apply(rro).into(rightIv);

        }
    }

    /**
     * This fragment works without a presenter.
     */
    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    /**
     * Found in initView; loadItems later gives it its layout manager and adapter.
     */
    public RecyclerView pojieRecycler;

    /**
     * Asset lines are joined without separators, which keeps JSON intact unless a string value
     * spans lines. optJSONObject yields null for an element that is not an object. Any read or
     * parse failure is only printed and leaves the grid without an adapter.
     */
    public final void loadItems() {
        try {
            String JSONSTR = (String) SPUtil.get(StringDecoder.decode(new byte[]{-42, 115, -46, 124, -24, 123, -49, 119}, new byte[]{}), "");

            if (TextUtils.isEmpty(JSONSTR) || JSONSTR.length() < 8) {
                InputStream inputStream = getActivity().getAssets().open(StringDecoder.decode(new byte[]{}, new byte[]{}));

                StringBuilder sb = new StringBuilder();
                Scanner scanner = new Scanner(inputStream);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    sb.append(line);
                }
                scanner.close();
                JSONSTR = sb.toString();
            }


            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
            pojieRecycler.setLayoutManager(gridLayoutManager);

            JSONArray jsonArray = new JSONArray(JSONSTR);
            List<JSONObject> list = new LinkedList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                list.add(jsonArray.optJSONObject(i));
            }

            PojieAdapter pojieAdapter = new PojieAdapter(list);
            pojieRecycler.setAdapter(pojieAdapter);

            pojieAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // Each tap builds a new intent from the fields of the tapped object.
                    JSONObject oj = pojieAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), MediaWebActivity.class);
                    intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), oj.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), oj.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));

                    PoJieFragment.this.startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    /**
     * 获取该UI使用的布局文件id
     */
    @Override
    public int getLayoutId() {
        return R.layout.fragment_po_jie;
    }
}
