/*
 * Shows the recipients of one message in a single fragment under a network-colored toolbar. It is
 * opened with the intent from getStartIntent, which carries the network and message ids.
 */
package com.vallelix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vallelix.ui.fragments.MessageRecipientsListFragment;
import com.vallelix.util.NetworkColorUtils;

import nl.vallelix.spar.R;

public class RecipientListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are passed unchanged to the fragment, even if they are null.
        String networkEid = getIntent().getStringExtra("NETWORK_EID");
        String messageEid = getIntent().getStringExtra("MESSAGE_EID");

        setContentView(R.layout.activity_recipient_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.RECIPIENTS_LIST_TITLE);
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar);

        // Built on every create, but used only on the first, when no saved state exists.
        MessageRecipientsListFragment fragment =
                MessageRecipientsListFragment.newInstance(networkEid, messageEid);

        // The fragment is added only on first create. On recreation
        // the manager restores the earlier fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.recipients_content, fragment)
                    .commit();
        }
    }

    /**
     * The extra keys must match the ones onCreate reads.
     */
    public static Intent getStartIntent(Context context, String networkEid, String messageEid) {
        Intent intent = new Intent(context, RecipientListActivity.class);
        intent.putExtra("NETWORK_EID", networkEid);
        intent.putExtra("MESSAGE_EID", messageEid);
        return intent;
    }
}
