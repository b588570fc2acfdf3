/*
 * Lets the user set output width, height and video bitrate by hand and shows the expected file
 * size as the bitrate changes. onCreate reads the video's arguments and narrows duration to a
 * valid trim range; onViewCreated fills the fields from the video's own values and wires the
 * watcher and button. startCompress checks the fields and passes them, with the estimate and the
 * host's deleteAudio choice, to VideoCompressActivity.
 */
package com.lanlera.videocompress;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.util.FormatUtils;

/**
 * The custom tab of SelectRatioActivity: width, height and bitrate entered by hand, starting from
 * the video's own, then the same hand-off to VideoCompressActivity as a row of the other tabs.
 */
public class CustomRatioFragment extends BaseFragment {
    private Uri videoUri;
    private String videoPath;
    private int audioBitRate;
    private long duration;
    /**
     * -1 marks no trim, and is passed on unchanged when no range was given.
     */
    private long startTime = -1;
    private long endTime = -1;
    private EditText etWidth;
    private EditText etHeight;
    private EditText etBitrate;
    private TextView tvSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getArguments().getString("videoPath");
        videoUri = getArguments().getParcelable("videoUri");
        startTime = getArguments().getLong("startTime", -1);
        endTime = getArguments().getLong("endTime", -1);
        audioBitRate = getArguments().getInt("audioBitRate");
        duration = getArguments().getLong("duration");
        // A valid trim range replaces the full duration, as in SelectRatioActivityFragment.
        if (startTime >= 0 && endTime > startTime) {
            // Example: startTime 2000 and endTime 12000 give 10000 ms; an inverted or missing
            // range keeps the full duration.
            duration = endTime - startTime;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_ratio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etWidth = view.findViewById(R.id.etWidth);
        etHeight = view.findViewById(R.id.etHeight);
        etBitrate = view.findViewById(R.id.etBitrate);
        tvSize = view.findViewById(R.id.tvSize);
        etWidth.setText(String.valueOf(getArguments().getInt("videoWidth")));
        etHeight.setText(String.valueOf(getArguments().getInt("videoHeight")));
        // The field is in kbps: a video bitrate of 2,500,000 shows as 2500.
        etBitrate.setText(String.valueOf(getArguments().getInt("videoBitRate") / 1000));
        // Only the bitrate field is watched, since the estimate uses only bitrate and duration;
        // width and height edits do not change it.
        etBitrate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showSize();
            }
        });
        showSize();
        view.findViewById(R.id.btnCompress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCompress();
            }
        });
    }

    /** The bitrate field in kbps, as bps; 0 when it is not a number. */
    private int bitrate() {
        try {
            return Integer.parseInt(etBitrate.getText().toString()) * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The estimated output size: (video + audio bitrate) bps for the duration in ms, in bytes. */
    private long estimatedSize() {
        // The product is taken in long before the float division. Example: 1000 kbps gives
        // 1,000,000 bps, plus an audio 128,000, times 10,000 ms over 8000, is 1,410,000 bytes.
        return (long) ((bitrate() + audioBitRate) * duration / 8000f);
    }

    private void showSize() {
        tvSize.setText(FormatUtils.formatSize(estimatedSize()));
    }

    private void startCompress() {
        int width;
        int height;
        try {
            width = Integer.parseInt(etWidth.getText().toString());
            height = Integer.parseInt(etHeight.getText().toString());
        } catch (NumberFormatException e) {
            width = 0;
            height = 0;
        }
        // The encoder takes even sizes and a bitrate; anything else cannot be compressed.
        if (width <= 0 || height <= 0 || bitrate() <= 0) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Odd sizes are raised by one, so 721 becomes 722. The host must be SelectRatioActivity
        // for the deleteAudio cast to succeed.
        startActivity(new Intent(getContext(), VideoCompressActivity.class)
                .putExtra("videoPath", videoPath)
                .putExtra("videoUri", videoUri)
                .putExtra("resultWidth", width + width % 2)
                .putExtra("resultHeight", height + height % 2)
                .putExtra("bitRate", bitrate())
                .putExtra("startTime", startTime)
                .putExtra("endTime", endTime)
                .putExtra("size", estimatedSize())
                .putExtra("deleteAudio", ((SelectRatioActivity) getActivity()).isAudioDeleted()));
    }
}
