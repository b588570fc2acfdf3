/*
 * Shows a list of target resolutions for one video, each with an estimated bitrate and output
 * size, and starts VideoCompressActivity with the row the user taps. onCreate reads the Bundle
 * prepared by the activity, shortens duration to the trim range when one is given, and builds the
 * items once. onViewCreated then binds the RecyclerView, whose adapter reads that same items list.
 * Items come from stepping the scale down 5 percent at a time, plus any standard 720/480/360/240
 * short sides that fall inside the stepped range, all sorted largest percent first.
 */
package com.lanlera.videocompress;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectRatioActivityFragment extends BaseFragment {

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    private CompressItemAdapter adapter;
    private Uri videoUri;
    /**
     * Shared with the adapter, which reads it for counts, binding and taps.
     */
    protected ArrayList<CompressItem> items = new ArrayList<>();
    private String videoPath;
    private boolean lowQuality;
    private int videoWidth;
    private int videoHeight;
    private long videoBitRate = 0;
    private int audioBitRate = 0;
    private long duration = 0;
    private long startTime = -1;
    private long endTime = -1;

    /**
     * Orders items by percent, largest first. Equal percents compare as 0, and since
     * Collections.sort is stable they keep their insertion order.
     */
    public static class PercentComparator implements Comparator<CompressItem> {

        @Override
        public int compare(CompressItem lhs, CompressItem rhs) {
            if (lhs.percent > rhs.percent) {
                return -1;
            } else if (lhs.percent < rhs.percent) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new CompressItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds an item whose shorter side is exactly size, scaling the longer side to keep the
     * aspect ratio and rounding it up to an even number. For 1920x1080 and size 720, percent is 66
     * (truncated from 66.67) and width is ceil(1920*720/1080) = 1280. Bitrate is videoBitRate
     * times about 0.4444 (0.6667 squared), since pixel count falls with the square of the scale.
     */
    private CompressItem createItem(int size) {
        CompressItem compressItem = new CompressItem();

        if (videoWidth > videoHeight) {
            float percent = size * 100f / videoHeight;
            compressItem.percent = (int) percent;
            compressItem.width = (int) Math.ceil((float) (videoWidth * size) / videoHeight);
            compressItem.height = size;
            if (compressItem.width % 2 != 0) {
                compressItem.width = compressItem.width + 1;
            }
            float f = percent / 100f;
            compressItem.bitrate = (int) (videoBitRate * f * f);
        } else {
            float percent = size * 100f / videoWidth;
            compressItem.percent = (int) percent;
            compressItem.height = (int) Math.ceil((float) (videoHeight * size) / videoWidth);
            compressItem.width = size;
            if (compressItem.height % 2 != 0) {
                compressItem.height = compressItem.height + 1;
            }
            float f = percent / 100f;
            compressItem.bitrate = (int) (videoBitRate * f * f);
        }
        // Low quality halves the bitrate after scaling.
        if (lowQuality) {
            compressItem.bitrate /= 2;
        }

        // Bits per second times milliseconds divided by 8000 gives bytes. For example, 1,000,000
        // plus 128,000 bps over 60,000 ms gives 8,460,000.
        compressItem.size = (long) ((compressItem.bitrate + audioBitRate) * duration / 8000f);

        Logger.d("SelectRatio", "compressItem.bitrate=" + compressItem.bitrate + " size="
                + compressItem.size + " duration=" + duration);

        return compressItem;
    }

    /**
     * True when an existing item already has the given shorter side: width for a portrait video,
     * height otherwise. For a square video the height is checked.
     */
    private boolean hasResolution(int size) {
        for (CompressItem compressItem : items) {
            if (videoWidth < videoHeight) {
                if (compressItem.width == size) {
                    return true;
                }
            } else {
                if (compressItem.height == size) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks percent from 95 down to 20 in steps of 5, scaling both sides and bumping odd values up
     * by one. For an 8,000,000 bps 1920x1080 video, all 16 steps are kept, from 1824x1026 at 95%
     * to 384x216 at 20%.
     */
    private void buildItems() {
        int largestShortSide = -1;
        int smallestShortSide = -1;

        for (int per = 95; per > 15; per -= 5) {
            CompressItem compressItem = new CompressItem();

            compressItem.percent = per;

            compressItem.width = (int) (videoWidth * per / 100f);
            compressItem.height = (int) (videoHeight * per / 100f);

            if (compressItem.width % 2 != 0) {
                compressItem.width = compressItem.width + 1;
            }
            if (compressItem.height % 2 != 0) {
                compressItem.height = compressItem.height + 1;
            }

            // largestShortSide keeps the shorter side of the first (95%) step. smallestShortSide
            // ends at the last step reached, including a step that breaks on bitrate.
            if (largestShortSide == -1) {
                if (videoWidth > videoHeight) {
                    largestShortSide = compressItem.height;
                } else {
                    largestShortSide = compressItem.width;
                }
            }
            if (videoWidth > videoHeight) {
                smallestShortSide = compressItem.height;
            } else {
                smallestShortSide = compressItem.width;
            }

            float f = per / 100f;
            compressItem.bitrate = (int) (videoBitRate * f * f);
            // The cut-off is tested before halving, so low-quality items can end up below 100000.
            if (compressItem.bitrate < 100000) {
                break;
            }
            if (lowQuality) {
                compressItem.bitrate /= 2;
            }
            compressItem.size = (long) ((compressItem.bitrate + audioBitRate) * duration / 8000f);

            Logger.d("SelectRatio", "compressItem.bitrate=" + compressItem.bitrate + " size="
                    + compressItem.size + " duration=" + duration);

            items.add(compressItem);
        }

        // A standard short side is added only when no stepped item hit it exactly and it lies
        // strictly between the smallest and largest short sides reached. In the 1920x1080 example,
        // heights run from 1026 down to 216 and none equals 720, so a 1280x720 item is added; 480,
        // 360 and 240 are added the same way.
        if (!hasResolution(720) && largestShortSide > 720 && smallestShortSide < 720) {
            items.add(createItem(720));
        }
        if (!hasResolution(480) && largestShortSide > 480 && smallestShortSide < 480) {
            items.add(createItem(480));
        }
        if (!hasResolution(360) && largestShortSide > 360 && smallestShortSide < 360) {
            items.add(createItem(360));
        }
        if (!hasResolution(240) && largestShortSide > 240 && smallestShortSide < 240) {
            items.add(createItem(240));
        }

        // Sorting places the added standard sizes among the stepped ones by percent.
        Collections.sort(items, new PercentComparator());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoPath = getArguments().getString("videoPath");
        videoUri = getArguments().getParcelable("videoUri");
        lowQuality = getArguments().getBoolean("isLowQuality");
        startTime = getArguments().getLong("startTime", -1);
        endTime = getArguments().getLong("endTime", -1);
        videoWidth = getArguments().getInt("videoWidth");
        videoHeight = getArguments().getInt("videoHeight");
        videoBitRate = getArguments().getInt("videoBitRate");
        audioBitRate = getArguments().getInt("audioBitRate");
        duration = getArguments().getLong("duration");

        // A valid trim range replaces the full length in the size estimates; for example, start
        // 10000 and end 40000 give 30000.
        if (startTime >= 0 && endTime > startTime) {
            duration = endTime - startTime;
        }

        // Items are built here, before the view exists, and only once per fragment instance.
        buildItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_ratio, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        setupRecyclerView();

    }

    class CompressItemAdapter extends RecyclerView.Adapter<CompressItemAdapter.ViewHolder> {

        public CompressItemAdapter() {
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.tvPercent)
            public TextView tvPercent;
            @BindView(R.id.tvSize)
            public TextView tvSize;
            @BindView(R.id.tvHint)
            public TextView tvHint;

            @BindView(R.id.tvResolution)
            public TextView tvResolution;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);

                // A tap sends the row's width, height, bitrate and estimated size, together with
                // the source path or Uri, the trim range and the activity's delete-audio state.
                // The cast requires the fragment to sit in SelectRatioActivity.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompressItem item = items.get(getAdapterPosition());
                        Logger.d("SelectRatioActivityFragment", "start VideoCompressActivity");
                        startActivity(new Intent(getContext(), VideoCompressActivity.class)
                                .putExtra("videoPath", videoPath)
                                .putExtra("videoUri",videoUri)
                                .putExtra("resultWidth", item.width)
                                .putExtra("resultHeight", item.height)
                                .putExtra("bitRate", item.bitrate)
                                .putExtra("startTime", startTime)
                                .putExtra("endTime", endTime)
                                .putExtra("size", item.size)
                                .putExtra("deleteAudio", ((SelectRatioActivity) getActivity()).isAudioDeleted()));
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row = inflater.inflate(R.layout.compress_list_item, parent, false);
            ViewHolder holder = new ViewHolder(row);

            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            CompressItem compressItem = items.get(position);
            holder.tvPercent.setText(compressItem.percent + "%");
            holder.tvResolution.setText(compressItem.width + "x" + compressItem.height);
            holder.tvSize.setText(FormatUtils.formatSize(compressItem.size));
            // The P label shows only when the shorter side is exactly 1080, 720, 480, 360 or 240.
            // Rows are recycled, so the GONE branch is needed to hide a label left over from an
            // earlier row.
            if (videoWidth > videoHeight) {
                if (compressItem.height == 1080 || compressItem.height == 720
                        || compressItem.height == 480 || compressItem.height == 360
                        || compressItem.height == 240) {
                    holder.tvHint.setVisibility(View.VISIBLE);
                    holder.tvHint.setText(compressItem.height + "P");
                } else {
                    holder.tvHint.setVisibility(View.GONE);
                }
            } else {
                if (compressItem.width == 1080 || compressItem.width == 720
                        || compressItem.width == 480 || compressItem.width == 360
                        || compressItem.width == 240) {
                    holder.tvHint.setVisibility(View.VISIBLE);
                    holder.tvHint.setText(compressItem.width + "P");
                } else {
                    holder.tvHint.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One list row. It holds the target width and height, the percent of the source's shorter
     * side, the bitrate in bits per second and the estimated size in bytes.
     */
    public class CompressItem {
        public int bitrate;
        public int width;
        public int height;
        public long size;
        public int percent;
    }
}
