/*
 * Shows the mediation test-suite screen: a list of networks, each with a status line, above a
 * banner that turns happy or sad. onViewCreated builds the adapter and looks up the banner views.
 * onStart then registers the adapter and the banner callback with MessageDispatcher and asks
 * AdapterStatusRepository to refresh, and onStop unregisters them, so updates are taken only while
 * the fragment is started. Tapping a row opens a NetworkDetailFragment for that network's label,
 * and the close button finishes the host activity.
 */
package com.fyber.fairbid;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkListFragment extends Fragment {

    /**
     * These are assigned in onViewCreated and read by the callback and onStart, so they stay null
     * until the view exists.
     */
    public NetworkListAdapter adapter;
    public ImageView statusIcon;
    public TextView titleLabel;
    public TextView summaryLabel;
    public View statusFrame;

    /**
     * Updates the banner from a status message in which arg1 counts networks with problems and
     * arg2 is the total. With arg1=2 and arg2=10, the frame, icon and title switch to the sad look
     * and the summary is formatted with 2 and 10. An arg1 of zero or less shows the happy look
     * with a fixed summary.
     */
    public final Handler.Callback callback = msg -> {
        int missingCount = msg.arg1;
        int totalCount = msg.arg2;
        if (missingCount > 0) {
            // Red backround and icon, update title and summary
            statusFrame.setBackgroundResource(R.color.fb_ts_sad);
            statusIcon.setImageResource(R.drawable.fb_ic_smiley_sad);
            titleLabel.setText(R.string.fb_ts_mediation_status_sad);
            summaryLabel.setText(getString(R.string.fb_ts_mediation_summary_sad, missingCount,
                    totalCount));
        } else {
            statusFrame.setBackgroundResource(R.color.fb_ts_happy);
            statusIcon.setImageResource(R.drawable.fb_ic_smiley_happy);
            titleLabel.setText(R.string.fb_ts_mediation_status_happy);
            summaryLabel.setText(R.string.fb_ts_mediation_summary_happy);
        }
        return false;
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fb_fragment_networks_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 1: network list updates, 2: status summary updates
        MessageDispatcher.register(1, adapter);
        MessageDispatcher.register(2, callback);
        AdapterStatusRepository repository = AdapterStatusRepository.getInstance();
        // Because registration comes first, any update this refresh sends finds both receivers
        // already in place.
        repository.refreshStatuses();
        // Message 6 is only sent once an adapter has a configuration.
        if (repository.hasConfiguredAdapters) {
            repository.handler.sendEmptyMessage(6);
        }
    }

    @Override
    public void onStop() {
        // Undoes both registrations from onStart, using the same adapter and callback objects.
        MessageDispatcher.unregister(1, adapter);
        MessageDispatcher.unregister(2, callback);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView networkList = view.findViewById(R.id.TestSuite_NetworkList);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        adapter = new NetworkListAdapter(inflater);
        // Builds one fixed footer row holding the list's footer note, and isSelectable false marks
        // it as not a selectable item.
        ListView.FixedViewInfo footerInfo = networkList.new FixedViewInfo();
        TextView footerView = (TextView) inflater.inflate(R.layout.fb_row_section_footer,
                networkList, false);
        footerView.setText(R.string.fb_ts_mediation_network_list_footer);
        footerInfo.view = footerView;
        footerInfo.isSelectable = false;
        // Wraps the adapter with an empty header list and a list holding only the footer.
        networkList.setAdapter(new HeaderAdapterWrapper(
                new ArrayList<>(), new ArrayList<>(Collections.singleton(footerInfo)), adapter));
        networkList.setOnItemClickListener(this::onNetworkItemClick);

        statusFrame = view.findViewById(R.id.TestSuite_StatusFrame);
        statusIcon = view.findViewById(R.id.TestSuite_StatusIcon);
        summaryLabel = view.findViewById(R.id.TestSuite_MediationSummaryLabel);
        titleLabel = view.findViewById(R.id.TestSuite_TitleLabel);

        View closeButton = view.findViewById(R.id.TestSuite_CloseImageButton);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Reads the tapped row's NetworkConfiguration and opens its detail screen, passing the label
     * under NETWORK_NAME. The cast assumes the tapped row is a data row.
     */
    private void onNetworkItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NetworkConfiguration item = (NetworkConfiguration) adapterView.getItemAtPosition(position);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        String networkName = item.label;
        Fragment fragment = new NetworkDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString("NETWORK_NAME", networkName);
        fragment.setArguments(arguments);
        // replace swaps the detail screen into fragment_frame, and adding the transaction to the
        // back stack lets Back return to this list.
        transaction.replace(R.id.fragment_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Finishes the host activity instead of popping a fragment, so the whole screen hosting this
     * fragment closes.
     */
    private void onCloseClicked(View v) {
        getActivity().finish();
    }

    /**
     * Row adapter fed by dispatcher message 1. It holds the last list received and starts empty,
     * so no rows show until the first message arrives.
     */
    public static class NetworkListAdapter extends BaseInflaterAdapter<NetworkConfiguration>
            implements Handler.Callback {

        public List<NetworkConfiguration> networks = Collections.emptyList();

        public NetworkListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // msg.obj must be a List of NetworkConfiguration. The list is replaced whole rather
            // than merged, notifyDataSetChanged redraws the rows, and returning true reports the
            // message as handled.
            networks = (List<NetworkConfiguration>) msg.obj;
            notifyDataSetChanged();
            return true;
        }

        @Override
        public View createView(@NonNull LayoutInflater inflater, int viewType, ViewGroup parent) {
            return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false);
        }

        @Override
        public void bindView(@NonNull View view, @NonNull NetworkConfiguration network) {
            TextView text1 = view.findViewById(R.id.text_first_line);
            TextView text2 = view.findViewById(R.id.text_second_line);
            ImageView icon1 = view.findViewById(R.id.primary_icon);
            ImageView icon2 = view.findViewById(R.id.secondary_icon);
            text1.setText(network.label);
            text1.setContentDescription(network.label);
            // The secondary icon always gets the warning image, and only its visibility changes in
            // the branches below.
            icon2.setImageResource(R.drawable.fb_ic_warning);
            icon1.setImageResource(network.iconResId);

            // There are three exclusive states: not ready, ready but missing permissions, and
            // fully fine. Each branch sets the icon visibility, the second-line text and its
            // style, so a reused row keeps nothing from an earlier bind.
            if (!network.isReady()) {
                // not ready: warning icon + list of problems
                icon2.setVisibility(View.VISIBLE);

                // Each failed check adds one line. For example, a network with its SDK present but
                // no dashboard config and no credentials shows two lines joined by a newline.
                Resources res = view.getResources();
                List<String> errors = new ArrayList<>();
                if (!network.enabled) {
                    errors.add(res.getString(R.string.fb_ts_mediation_network_status_missing_sdk));
                }
                if (!network.loadingEnabled) {
                    errors.add(res.getString(R.string.fb_ts_mediation_network_status_no_dashboard_config));
                }
                if (!network.credentialsAvailable) {
                    errors.add(res.getString(R.string.fb_ts_mediation_network_status_missing_credentials));
                }
                if (network.hasMissingActivities()) {
                    errors.add(res.getString(R.string.fb_ts_mediation_network_status_missing_activities));
                }
                if (network.hasMissingPermissions()) {
                    errors.add(res.getString(R.string.fb_ts_mediation_network_status_missing_permissions));
                }
                text2.setText(TextUtils.join("\n", errors));
                text2.setTextAppearance(view.getContext(), R.style.FB_ListView_TextAppearance_Error);
            } else if (network.hasMissingPermissions()) {
                icon2.setVisibility(View.GONE);
                text2.setText(R.string.fb_ts_mediation_network_status_missing_permissions);
                text2.setTextAppearance(view.getContext(), R.style.FB_ListView_TextAppearance_Warning);
            } else {
                // we're good: no warning icon, "Success"
                icon2.setVisibility(View.GONE);
                text2.setText(R.string.fb_ts_mediation_network_status_success);
                text2.setTextAppearance(view.getContext(), R.style.FB_ListView_TextAppearance);
            }
        }

        @Override
        public int getCount() {
            return networks.size();
        }

        @Override
        public NetworkConfiguration getItemAt(int position) {
            return networks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift whenever the list is replaced.
            return position;
        }
    }
}
