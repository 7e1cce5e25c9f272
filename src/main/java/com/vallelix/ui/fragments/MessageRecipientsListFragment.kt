/*
 * Shows the recipients of one message in a list. newInstance stores the network and message eids
 * in the arguments. onCreateView builds the list with a single user delegate and then loads the
 * recipients from the repository in a coroutine tied to the view's lifecycle. Each recipient
 * becomes a UserUiModel whose name is empty when it has none, and any failure goes to the shared
 * error handler.
 */
package com.vallelix.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.ui.models.UserUiModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.vallelix.databinding.FragmentMessageRecipientsListBinding

/** Who a message went to: its groups, the network or its users, as the server lists them. */
class MessageRecipientsListFragment : Fragment() {

    @Inject lateinit var messageRepository: MessageRepository

    override fun onAttach(context: android.content.Context) {
        // Injecting before super.onAttach means messageRepository is set before the later
        // lifecycle methods use it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMessageRecipientsListBinding.inflate(inflater, container, false)
        val adapter = DelegatableAdapter().apply { addDelegate(UserAdapterDelegate(UserListAdapter.ItemType.USERS)) }
        binding.recipientsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recipientsRecyclerView.adapter = adapter
        val args = requireArguments()
        // The view's lifecycle scope cancels the load when the view is destroyed, so a destroyed
        // view's adapter is not filled.
        viewLifecycleOwner.lifecycleScope.launch {
            // newInstance may store null eids; the !! then throws inside runCatching, and that
            // failure reaches onFailure like a network error.
            runCatching { messageRepository.getRecipients(args.getString("NETWORK_EID")!!, args.getString("MESSAGE_EID")!!) }
                .onSuccess { list -> adapter.setItems(list.map { UserUiModel(it.eid, it.name.orEmpty()) }) }
                .onFailure { ErrorHandler.handleError(requireActivity(), it) }
        }
        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance(networkEid: String?, messageEid: String?) = MessageRecipientsListFragment().apply {
            arguments = Bundle().apply {
                // These keys must match the ones onCreateView reads.
                putString("NETWORK_EID", networkEid)
                putString("MESSAGE_EID", messageEid)
            }
        }
    }
}
