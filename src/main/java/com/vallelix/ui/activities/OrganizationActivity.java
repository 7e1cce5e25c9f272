/*
 * Shows the groups list for one group inside its network. getStartIntent packs the network eid and
 * the group's eid, name and role into extras, and onCreate reads them back. The group name becomes
 * the toolbar title, the toolbar is coloured for the network, and the fragment is created in admin
 * mode when the role equals "admin". Up navigation behaves like back.
 */
package com.vallelix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vallelix.ui.fragments.GroupsListFragment;
import com.vallelix.ui.models.GroupItemUiModel;
import com.vallelix.util.NetworkColorUtils;

import dagger.android.AndroidInjection;

import nl.vallelix.spar.R;

public class OrganizationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_list);

        final String networkEid = getIntent().getStringExtra("NETWORK_EID");
        final String groupEid = getIntent().getStringExtra("GROUP_EID");
        final String groupName = getIntent().getStringExtra("GROUP_NAME");
        final String groupUserRole = getIntent().getStringExtra("GROUP_USER_ROLE");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(groupName);
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar);

        // The role must be non-null, or this call throws a NullPointerException; only the exact
        // string "admin" enables admin mode.
        GroupsListFragment groupsListFragment =
                GroupsListFragment.ofMyLocalDepartments(networkEid, groupEid, groupUserRole.equals("admin"));

        // The fragment is added only on first creation; a recreated activity keeps the one
        // restored by the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.recipients_content, groupsListFragment)
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up delegates to back handling and reports the event as handled.
        onBackPressed();
        return true;
    }

    /**
     * The extra keys must match those read in onCreate. The group role is stored as given, and
     * onCreate requires it to be non-null.
     */
    public static Intent getStartIntent(Context context, String networkEid, GroupItemUiModel group) {
        final Intent intent = new Intent(context, OrganizationActivity.class);
        intent.putExtra("NETWORK_EID", networkEid);
        intent.putExtra("GROUP_EID", group.getEid());
        intent.putExtra("GROUP_NAME", group.getName());
        intent.putExtra("GROUP_USER_ROLE", group.getRole());
        return intent;
    }
}
