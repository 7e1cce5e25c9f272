/*
 * Shows a tabbed list of groups for the current network as a ViewPager of GroupsListFragment pages
 * with a TabLayout above it. onAttach runs first: it injects dependencies, reads the network id
 * and the list type argument, decides from a network permission whether there are one or two
 * pages, and collects the business unit and department labels from the stored group types.
 * onViewCreated then wires the tabs to the pager, builds the adapter, applies network theme
 * colours and sends a title and elevation to the activity through a shared bridge view model. The
 * list type picks which fragments and tab names the adapter produces.
 */
package com.vallelix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.vallelix.feature.search.SearchActivity;
import com.vallelix.module.data.model.api.response.GroupTypeResponse;
import com.vallelix.storage.IDBHandler;
import com.vallelix.ui.activities.ActivityConfiguration;
import com.vallelix.ui.view.FabState;
import com.vallelix.usecase.StringProvider;
import com.vallelix.util.NetworkColors;
import com.vallelix.util.SharedStorageUtils;
import com.vallelix.util.UiUtils;
import com.vallelix.viewmodel.BridgeViewModel;
import com.vallelix.viewmodel.FragmentBridgeViewModel;

import java.util.List;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

import nl.vallelix.spar.R;

public class TabbedGroupListFragment extends Fragment {
    /**
     * Position of the first page, which is the "my" page in both list types; every other position
     * is treated as the second page.
     */
    private static final int PAGE_MY_GROUPS = 0;
    /**
     * Only a default; onAttach sets pageCount to 1 or 2 before the adapter reads it.
     */
    private static final int PAGE_COUNT = 2;
    private ViewPagerAdapter adapter;
    private TabLayout groupTabs;
    private ViewPager groupsPager;
    private String groupListType;
    private String businessUnitLabel;
    private String departmentLabel;
    private FragmentBridgeViewModel fragmentBridgeViewModel;
    private String networkEid;
    /**
     * isExternalUser and isSingleTab are set together in onAttach from the same permission check,
     * so an external user always gets one page with hidden tabs.
     */
    private boolean isExternalUser;
    private int pageCount = PAGE_COUNT;
    private boolean isSingleTab;

    @Inject
    StringProvider stringProvider;

    @Inject
    SharedStorageUtils sharedStorageUtils;

    @Inject
    IDBHandler dbHandler;

    @Inject
    ViewModelProvider.Factory viewModelsFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before createContainerConfiguration, which reads the bridge view model set
        // here.
        initViewModel();
        setHasOptionsMenu(true);

        groupTabs = view.findViewById(R.id.groups_tab_layout);
        groupsPager = view.findViewById(R.id.groups_view_pager);

        groupTabs.setupWithViewPager(groupsPager);
        // Tabs are hidden when only one page exists. For example, an external user gets pageCount
        // 1 and no tab strip.
        groupTabs.setVisibility(isSingleTab ? View.GONE : View.VISIBLE);
        configurePager(networkEid, groupListType);
        initElementsWithThemeColors(NetworkColors.getInstance());
        createContainerConfiguration();
    }

    @Override
    public void onAttach(Context context) {
        // Injection comes before super.onAttach and before the lines below, because those lines
        // use sharedStorageUtils and dbHandler straight away.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);

        networkEid = sharedStorageUtils.getNetworkEid();
        // The argument key is itself a string resource. The pager treats "organization" specially
        // and handles any other value like "basic".
        groupListType = getArguments().getString(getString(R.string.NAV_ARG_GROUP_LIST_TYPE));
        // If the user has no access_network_groups permission,
        // then only "My Groups" is allowed (to see his groups only)
        isExternalUser = !dbHandler.getNetwork(networkEid).hasPermission("access_network_groups");
        isSingleTab = isExternalUser;
        // Example: without access_network_groups, pageCount is 1 and the adapter only builds
        // position 0; with it, pageCount is 2.
        pageCount = isExternalUser ? 1 : 2;

        // Only the "business_unit" and "department" ids are used. If either is absent its label
        // stays null. If an id repeats, the last name found wins.
        List<GroupTypeResponse> groupTypes = dbHandler.getGroupTypes(networkEid);
        for (GroupTypeResponse groupType : groupTypes) {
            if (groupType.getId().equals("business_unit")) {
                businessUnitLabel = groupType.getName();
            } else if (groupType.getId().equals("department")) {
                departmentLabel = groupType.getName();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Search opens scoped to the same network id read in onAttach.
            startActivity(SearchActivity.getGroupsSearchIntent(requireActivity(), networkEid));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createContainerConfiguration() {
        // Only the exact value "basic" selects the groups title and groupsScreen; every other list
        // type gets the organization title and organizationScreen.
        boolean isPageForGroups = groupListType.equals("basic");
        String title = getString(isPageForGroups ? R.string.MENU_ITEM_GROUPS : R.string.MENU_ITEM_ORGANIZATION);
        // Elevation is 4 only when the tab strip is hidden; with tabs shown it is 0.
        float elevation = isSingleTab ? 4f : 0f;

        ActivityConfiguration configuration = new ActivityConfiguration(title, elevation, FabState.NONE.INSTANCE, false, true);

        // Stays null when the activity does not implement BridgeViewModel, and then no
        // configuration is sent.
        if (fragmentBridgeViewModel != null) {
            fragmentBridgeViewModel.updateActivityConfiguration(isPageForGroups ? R.id.groupsScreen : R.id.organizationScreen, configuration);
        }
    }

    private void initElementsWithThemeColors(@NonNull NetworkColors networkColors) {
        int toolbarFgColor = networkColors.getToolbarFgColor();

        groupTabs.setBackgroundColor(networkColors.getToolbarBgColor());
        // The first argument is the colour for unselected tabs, computed by UiUtils from the
        // toolbar foreground colour. Selected tabs use the foreground colour itself.
        groupTabs.setTabTextColors(UiUtils.getTabTextSelectedColor(toolbarFgColor), toolbarFgColor);
    }

    private void configurePager(String networkEid, String listType) {
        // The delegate reads pageCount when the adapter asks rather than copying it. It captures
        // networkEid and listType from this method's arguments.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), new ViewPagerAdapter.ViewPagerDelegate() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Fragment createFragment(int position) {
                // Any list type other than "organization" falls through to the basic pages.
                switch (listType) {
                    case "organization":
                        return createEnterpriseGroupFragment(networkEid, position);
                    case "basic":
                    default:
                        return createBasicGroupFragment(networkEid, position, isExternalUser);
                }
            }

            @Override
            public String getName(int position) {
                return getTabName(listType, position);
            }
        });

        groupsPager.setAdapter(adapter);
    }

    private Fragment createBasicGroupFragment(String networkEid, int position, boolean isExternalUser) {
        switch (position) {
            case PAGE_MY_GROUPS:
                // At position 0, external users get their own groups and others get their basic
                // groups. The network-wide page at position 1 exists only for users who are not
                // external, since only they have pageCount 2.
                return isExternalUser ? GroupsListFragment.ofMyGroups(networkEid) : GroupsListFragment.ofMyBasicGroups(networkEid);
            default:
                return GroupsListFragment.ofNetwork(networkEid);
        }
    }

    private Fragment createEnterpriseGroupFragment(String networkEid, int position) {
        switch (position) {
            case PAGE_MY_GROUPS:
                return GroupsListFragment.ofMyEnterpriseGroups(networkEid);
            default:
                // Any position other than 0 gives enterprise teams; with two pages that is
                // position 1.
                return GroupsListFragment.ofMyEnterpriseTeams(networkEid);
        }
    }

    private String getTabName(String listType, int position) {
        switch (listType) {
            case "organization":
                if (position == PAGE_MY_GROUPS) {
                    // Organization tabs are named from the labels found in onAttach: the business
                    // unit label for page 0 and the department label for page 1. Either label may
                    // be null if its group type was not found.
                    return stringProvider.getMyOrganizationLabel(businessUnitLabel);
                } else {
                    return stringProvider.getMyOrganizationLabel(departmentLabel);
                }
            case "basic":
            default:
                if (position == PAGE_MY_GROUPS) {
                    return getString(R.string.GROUP_SEARCH_MY_SEGMENT);
                } else {
                    return getString(R.string.GROUP_SEARCH_ALL_SEGMENT);
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViewModel() {
        // Scoped to the activity, so the fragment gets the same FragmentBridgeViewModel instance
        // as the activity and its other fragments.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity(), viewModelsFactory);
        // Only activities implementing BridgeViewModel get the bridge; otherwise the field stays
        // null.
        if (requireActivity() instanceof BridgeViewModel) {
            fragmentBridgeViewModel = viewModelProvider.get(FragmentBridgeViewModel.class);
        }
    }
}
