package com.mivorio.dev385961.app388877;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the detail screen: an asset photo with its title and caption in a sliding panel.
 * Long-pressing the photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {

	private static final String ARG_ASSET_PATH = "asset_path";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

	private AdHelper adHelper;
	private SlidingPanel captionPanel;

	/** The arguments outlive the fragment, so the pager can recreate it from its saved state. */
	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
			boolean captionsVisible, AdHelper adHelper) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
		fragment.setArguments(args);
		fragment.adHelper = adHelper;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
		ImageView photo = view.findViewById(R.id.photo);
		Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH))).into(photo);
		getActivity().registerForContextMenu(photo);
		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
		captionPanel = view.findViewById(R.id.caption_panel);
		captionPanel.setPanelVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		captionPanel = null;
	}

	/** Shows or hides the caption panel, sliding it when animate is true. */
	public void setCaptionsVisible(boolean visible, boolean animate) {
		getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
		if (captionPanel != null) {
			captionPanel.setPanelVisible(visible, animate);
		}
	}
}
