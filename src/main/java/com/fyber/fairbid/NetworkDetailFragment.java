/*
 * Shows one network's placements in the test suite and lets each one be fetched and then shown.
 * Between onStart and onStop the fragment listens on MessageDispatcher for codes 4, 5 and 8. A
 * loader, created off the main thread, publishes placement lists and the test mode state to it.
 * The rows are the unlisted placements followed by the listed ones, and fetchResults decides each
 * row's second line and what a tap does.
 */
package com.fyber.fairbid;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.sdk.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One network's placements, as NetworkPlacementLoader publishes them (4: unlisted ids, 5: listed
 * ids, 8: test mode state). Tapping a row fetches its ad; tapping a fetched row shows it.
 */
public class NetworkDetailFragment extends Fragment implements Handler.Callback {

    /**
     * Read from the fragment arguments in onCreateView; messages for any other network are
     * ignored.
     */
    public String networkName;
    /**
     * Volatile because it is written on the loader executor and read on the main thread when a row
     * is tapped.
     */
    public volatile NetworkPlacementLoader loader;
    public PlacementListAdapter adapter;
    public TextView testModeLabel;
    public FrameLayout bannerFrame;
    /**
     * Both lists start empty, so the list shows no rows until the first placement messages arrive.
     */
    public List<NetworkPlacementLoader.PlacementMetadata> unlistedPlacements = Collections.emptyList();
    public List<NetworkPlacementLoader.PlacementMetadata> listedPlacements = Collections.emptyList();
    /**
     * A placement without an entry has not been fetched. A null value means its fetch is running.
     */
    public final Map<NetworkPlacementLoader.PlacementMetadata, FetchResult> fetchResults = new HashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with arguments that hold NETWORK_NAME.
        networkName = getArguments().getString("NETWORK_NAME");
        return inflater.inflate(R.layout.fb_fragment_network_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        testModeLabel = view.findViewById(R.id.TestSuite_TestModeLabel);
        bannerFrame = view.findViewById(R.id.TestSuite_BannerFrame);
        ListView placementList = view.findViewById(R.id.TestSuite_PlacementList);
        adapter = new PlacementListAdapter(LayoutInflater.from(view.getContext()));
        placementList.setAdapter(adapter);
        placementList.setOnItemClickListener(this::onPlacementItemClick);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means that messages sent while the fragment
        // is stopped are not received.
        MessageDispatcher.register(4, this);
        MessageDispatcher.register(5, this);
        MessageDispatcher.register(8, this);
        // The loader waits for the mediation configuration, so it runs off the main thread.
        NetworkPlacementLoader.executor.execute(() -> {
            if (loader == null) {
                loader = NetworkPlacementLoader.create(networkName);
            } else {
                loader.configurePlacements();
                loader.syncTestModeState();
            }
        });
    }

    @Override
    public void onStop() {
        MessageDispatcher.unregister(4, this);
        MessageDispatcher.unregister(5, this);
        MessageDispatcher.unregister(8, this);
        super.onStop();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == 8) {
            Pair<String, Boolean> testModeState = (Pair<String, Boolean>) msg.obj;
            // A null state leaves the label as it was. The test mode message carries no network
            // name and is not filtered by it.
            if (testModeState != null) {
                testModeLabel.setText(getString(R.string.fb_ts_network_test_mode,
                        testModeState.first, testModeState.second));
                testModeLabel.setVisibility(View.VISIBLE);
            }
            return true;
        }
        Pair<String, List<NetworkPlacementLoader.PlacementMetadata>> placements =
                (Pair<String, List<NetworkPlacementLoader.PlacementMetadata>>) msg.obj;
        if (!placements.first.equals(networkName)) {
            // Messages for other networks return false, though MessageDispatcher.dispatch ignores
            // the value.
            return false;
        }
        // Any code other than 4 that reaches here, which with these registrations is 5, replaces
        // the listed placements.
        if (msg.what == 4) {
            unlistedPlacements = placements.second;
        } else {
            listedPlacements = placements.second;
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    private void onPlacementItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NetworkPlacementLoader.PlacementMetadata metadata = adapter.getItem(position);
        // Taps do nothing before the loader exists, or while the row's fetch is still running,
        // which is marked by a key with a null value.
        if (loader == null || (fetchResults.containsKey(metadata) && fetchResults.get(metadata) == null)) {
            return;
        }
        // The entry is removed in both branches, so a shown row goes back to the tap-to-fetch
        // state, and a failed row is fetched again.
        FetchResult fetchResult = fetchResults.remove(metadata);
        if (fetchResult != null && fetchResult.isSuccess()) {
            // A banner's view comes with its display result and is shown below the list.
            loader.show(metadata).displayEventStream.eventFuture.addListener((result, error) -> {
                BannerWrapper banner = result != null ? result.getBannerWrapper() : null;
                // A view that already has a parent is left alone, since adding it to the frame
                // would make Android throw.
                if (banner != null && banner.getRealBannerView().getParent() == null) {
                    bannerFrame.removeAllViews();
                    bannerFrame.addView(banner.getRealBannerView());
                }
            }, ExecutorProvider.getInstance());
        } else {
            // The row is marked as running before the fetch starts, so the list shows it as
            // fetching and further taps are ignored.
            fetchResults.put(metadata, null);
            loader.fetch(metadata, null).addListener((result, error) -> {
                // An error becomes an UNKNOWN failure with the error's message, or the text null
                // when that message is null, so the row shows a failed fetch instead of staying in
                // the fetching state.
                fetchResults.put(metadata, error == null ? result
                        : new FetchResult(RequestFailure.UNKNOWN, String.valueOf(error.getMessage())));
                adapter.notifyDataSetChanged();
            }, ExecutorProvider.getInstance());
        }
        // Redraws at once, so the removal or the running mark shows before any result arrives.
        adapter.notifyDataSetChanged();
    }

    public class PlacementListAdapter extends BaseInflaterAdapter<NetworkPlacementLoader.PlacementMetadata> {

        public PlacementListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public View createView(LayoutInflater inflater, int viewType, ViewGroup parent) {
            return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false);
        }

        @Override
        public void bindView(View view, NetworkPlacementLoader.PlacementMetadata metadata) {
            TextView text1 = view.findViewById(R.id.text_first_line);
            TextView text2 = view.findViewById(R.id.text_second_line);
            text1.setText(metadata.placementId);
            String adType = String.valueOf(metadata.adType);
            // There are four states: no entry reads tap to fetch, a null entry reads fetching, a
            // success reads tap to show, and a failure reads fetch failed with its message.
            if (!fetchResults.containsKey(metadata)) {
                text2.setText(getString(R.string.fb_ts_placement_tap_to_fetch, adType));
            } else {
                FetchResult result = fetchResults.get(metadata);
                if (result == null) {
                    text2.setText(getString(R.string.fb_ts_placement_fetching, adType));
                } else if (result.isSuccess()) {
                    text2.setText(getString(R.string.fb_ts_placement_tap_to_show, adType));
                } else {
                    text2.setText(getString(R.string.fb_ts_placement_fetch_failed, adType,
                            result.getFetchFailure().message));
                }
            }
        }

        @Override
        public int getCount() {
            return unlistedPlacements.size() + listedPlacements.size();
        }

        @Override
        public NetworkPlacementLoader.PlacementMetadata getItemAt(int position) {
            // Example: with 2 unlisted and 3 listed placements there are 5 rows, and position 3 is
            // listed.get(1).
            return position < unlistedPlacements.size() ? unlistedPlacements.get(position)
                    : listedPlacements.get(position - unlistedPlacements.size());
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable when the lists
            // change.
            return position;
        }
    }
}
