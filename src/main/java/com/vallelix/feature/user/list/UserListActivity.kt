/*
 * Hosts a UserListFragment that lists the readers or the acknowledgers of one news item. Both
 * public factories go through the private intent builder, which puts the message eid, the
 * collection type and a count into the extras. The title uses that count, not the size of the
 * loaded list. The fragment is added only on a first creation.
 */
package com.vallelix.feature.user.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.spar.R

/** Who read a news item, or who acknowledged it ([UserListFragment] over the list), with their number as title. */
class UserListActivity : AppCompatActivity() {

    /**
     * The network eid comes from shared storage, not from the intent.
     */
    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipient_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        // The cast throws when the TYPE extra is missing, so start this activity only through the
        // two factories.
        @Suppress("DEPRECATION")
        val type = intent.getSerializableExtra(EXTRA_TYPE) as UsersCollectionType
        val count = intent.getIntExtra(EXTRA_COUNT, 0)
        // Any type other than READERS gets the acknowledged title. The count fills the string's
        // placeholder: with READERS and 12, NEWS_READ_BY is formatted with 12. A missing count
        // gives 0.
        title = getString(if (type == UsersCollectionType.READERS) R.string.NEWS_READ_BY else R.string.NEWS_ACKNOWLEDGED_BY, count)
        if (savedInstanceState == null) {
            // `!!` requires a stored network and throws when there is none.
            val networkEid = sharedStorageUtils.getNetworkEid()!!
            // After a recreation the restored fragment is kept, so it is not added a second time.
            // A missing message eid reaches the fragment as null.
            supportFragmentManager.beginTransaction()
                .add(R.id.recipients_content, UserListFragment.getAddresseesInstance(networkEid, intent.getStringExtra(EXTRA_MESSAGE_EID), type))
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_MESSAGE_EID = "MESSAGE_EID"
        private const val EXTRA_TYPE = "TYPE"
        private const val EXTRA_COUNT = "COUNT"

        private fun intent(context: Context, messageEid: String, type: UsersCollectionType, count: Int) =
            Intent(context, UserListActivity::class.java)
                .putExtra(EXTRA_MESSAGE_EID, messageEid)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_COUNT, count)

        fun getReadersIntent(context: Context, messageEid: String, count: Int) =
            intent(context, messageEid, UsersCollectionType.READERS, count)

        fun getAcknowledgersIntent(context: Context, messageEid: String, count: Int) =
            intent(context, messageEid, UsersCollectionType.ACKNOWLEDGERS, count)
    }
}
