/*
 * Creates navigation directions for a self-targeting action on the group selection screen. The
 * companion factory wraps a groupEid in a data class whose arguments getter builds a fresh Bundle
 * on each access.
 */
package com.vallelix.feature.groupselection

import android.os.Bundle
import androidx.navigation.NavDirections
import nl.vallelix.spar.R

public class GroupSelectionFragmentDirections private constructor() {
  private data class ActionSelectGroupsFragmentSelf(
    public val groupEid: String,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_selectGroupsFragment_self

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("groupEid", this.groupEid)
        return result
      }
  }

  public companion object {
    public fun actionSelectGroupsFragmentSelf(groupEid: String): NavDirections =
        ActionSelectGroupsFragmentSelf(groupEid)
  }
}
