/*
 * Shows the feature toggles as a bottom sheet, in two sections: an editable local model and a
 * read-only network response. For each emission of either stream, reflection turns the model's
 * non-null fields into toggle items, and each item builds one labelled row widget. In the local
 * section, the apply button reads every widget's current state back into a fresh model instance
 * and saves it to both local repositories. Subscriptions exist only between onStart and onStop.
 */
package com.vallelix.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.annotations.SerializedName
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepositoryCo
import com.vallelix.util.argument
import com.vallelix.util.plusAssign
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.Field
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentDebugMenuBinding

class DebugFragment : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "DebugFragment"

        @JvmStatic
        fun newInstance(networkEid: String) = DebugFragment().apply {
            this.networkEid = networkEid
        }
    }

    @Inject
    lateinit var featureToggleRepository: FeatureToggleRepository

    @Inject
    lateinit var repositoryLocal: LocalFeatureToggleRepository

    @Inject
    lateinit var repositoryLocalCo: LocalFeatureToggleRepositoryCo

    @Inject
    lateinit var dbHandler: IDBHandler

    private val binding by ViewBindingDelegate(FragmentDebugMenuBinding::inflate)
    private val disposables = CompositeDisposable()
    private var networkEid: String by argument()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Injection runs here because onCreateView always precedes onStart, so the repositories
        // are set before the subscriptions below use them.
        AndroidSupportInjection.inject(this)
        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // distinctUntilChanged drops an emission that equals the previous one, so an unchanged
        // model does not rebuild its rows. Because observeOn comes first, the map that builds the
        // items runs on the main thread, where the widgets are created.
        disposables += repositoryLocal.observe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map { generateToggleItems(it) to it }
            .subscribe { (toggles, toggleModel) ->
                addViews(toggleModel, toggles)
                // The click listener is replaced on every emission, so applying always uses the
                // latest model and the item list whose widgets are on screen.
                binding.applyButtonLocal.setOnClickListener { applyLocalChanges(toggleModel, toggles) }
            }

        // The network section gets no apply button; its switches are disabled in SwitchItem.
        disposables += featureToggleRepository.observeNetworkToggles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map { generateToggleItems(it) to it }
            .subscribe { (toggles, networkToggles) ->
                addViews(networkToggles, toggles)
            }
    }

    override fun onStop() {
        // clear disposes the subscriptions but leaves the composite reusable, so the next onStart
        // can add to it again.
        disposables.clear()
        super.onStop()
    }

    /**
     * getValue receives the old model, but the switch and text items ignore it and read their
     * widget. The spinner uses the model only to find its enum class.
     */
    private interface ToggleItem<T : Any, out V : View> {
        fun getValue(toggleModel: Any): T
        fun createView(toggleModel: Any): V
        val field: Field
    }

    /**
     * A field gets no row if its value is null or its name is "$stable". A null toggle therefore
     * cannot be edited and keeps the default value on apply. Both primitive and boxed Boolean map
     * to a switch, String maps to a text field, and enums map to a spinner. Any other type throws.
     */
    private fun <T : Any> generateToggleItems(toggleModel: T) =
        toggleModel.javaClass.declaredFields
            .mapNotNull { field ->
                field.isAccessible = true
                // isAccessible is set first so that get works on private fields.
                if (field.get(toggleModel) != null && field.name != "\$stable") {
                    field
                } else {
                    null
                }
            }
            .map { field ->
                val name = field.name
                val type = field.type
                when {
                    type === Boolean::class.javaPrimitiveType -> SwitchItem(field)
                    type === Boolean::class.javaObjectType -> SwitchItem(field)
                    type === String::class.java -> TextItem(field)
                    type.isEnum -> SpinnerItem(field)
                    else -> throw IllegalStateException("Unknown feature toggle found: $name ($type)")
                }
            }

    private fun createToggleLayout(field: Field, view: View): LinearLayout {
        val padding = requireContext().resources.getDimension(R.dimen.view_intern_padding).toInt()
        val linearLayout = LinearLayout(requireContext())
        linearLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        val textView = TextView(requireContext())
        // Width 0 with weight 1 makes the label fill the remaining width, which pushes the widget
        // to the row's right end.
        val textLayoutParams = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f
        )
        textView.layoutParams = textLayoutParams
        val serializedName = field.getAnnotation(SerializedName::class.java)
        // The label shows the SerializedName value when the annotation is present, otherwise the
        // field name.
        val annotation = serializedName?.value ?: field.name
        textView.text = annotation
        textView.setPadding(0, 0, padding, 0)
        textView.setTextColor(Color.BLACK)
        linearLayout.setPadding(padding, padding, padding, padding)
        linearLayout.addView(textView)
        linearLayout.addView(view)

        return linearLayout
    }

    private fun addViews(model: LocalFeatureToggleModel, toggles: List<ToggleItem<*, View>>) {
        // Clearing first makes a new emission replace the rows instead of adding to them.
        binding.togglesLayout.removeAllViews()
        toggles.forEach {
            binding.togglesLayout.addView(createToggleLayout(it.field, it.createView(model)))
        }
    }

    /**
     * This overload is chosen by static type for the network stream and fills the second
     * container.
     */
    private fun addViews(response: FeaturesResponse, toggles: List<ToggleItem<*, View>>) {
        binding.networkTogglesLinearLayout.removeAllViews()
        toggles.forEach {
            binding.networkTogglesLinearLayout.addView(createToggleLayout(it.field, it.createView(response)))
        }
    }

    private fun applyLocalChanges(oldModel: LocalFeatureToggleModel, toggles: List<ToggleItem<*, View>>) {
        // Start from a default instance and copy each toggle's current value into it
        val defaultInstance = oldModel.javaClass.constructors.first().newInstance()
        // Each field is looked up by name on the new instance's class and overwritten. Fields with
        // no toggle item keep the default instance's value.
        toggles.forEach {
            defaultInstance.javaClass.getDeclaredField(it.field.name).apply {
                isAccessible = true
                set(defaultInstance, it.getValue(oldModel))
            }
        }

        val newModel = defaultInstance as LocalFeatureToggleModel

        repositoryLocal.save(newModel)
        repositoryLocalCo.save(newModel)
    }

    private inner class SwitchItem(
        override val field: Field
    ) : ToggleItem<Boolean, SwitchCompat> {
        /**
         * The widget is created lazily once per item, so createView and getValue act on the same
         * widget. A new emission builds new items and new widgets.
         */
        private val view by unsafeLazy {
            SwitchCompat(requireContext())
        }

        override fun getValue(toggleModel: Any): Boolean = view.isChecked

        override fun createView(toggleModel: Any): SwitchCompat {
            val hasResponseModel = (toggleModel is FeaturesResponse)
            return view.apply {
                setTrackResource(R.drawable.switch_dnd_track)
                // Disabling the switch makes network values read-only.
                if (hasResponseModel) isEnabled = false
                // The cast relies on generateToggleItems having filtered out null values.
                isChecked = field.get(toggleModel) as Boolean
            }
        }
    }

    private inner class TextItem(
        override val field: Field
    ) : ToggleItem<String, EditText> {
        private val view by unsafeLazy {
            EditText(requireContext())
        }

        override fun getValue(toggleModel: Any): String = view.text.toString()

        override fun createView(toggleModel: Any): EditText =
            view.apply {
                setTextColor(Color.BLACK)
                // The text field starts with the model's current string. Any edits are read later
                // by getValue.
                setText(field.get(toggleModel)?.toString())
            }
    }

    private inner class SpinnerItem(
        override val field: Field
    ) : ToggleItem<Any, Spinner> {
        private val view by unsafeLazy {
            Spinner(requireContext())
        }

        /**
         * The enum class comes from the value in the old model, and the selected position indexes
         * its constants. For example, with three constants and position 1 selected, the second
         * constant is returned.
         */
        override fun getValue(toggleModel: Any) = field.get(toggleModel).javaClass.enumConstants?.get(view.selectedItemPosition)!!

        override fun createView(toggleModel: Any) = view.apply {
            val values = field.get(toggleModel).javaClass.enumConstants
            adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinner_1_row_item,
                R.id.textView,
                values
            )
            // The initial selection is the index of the model's current constant. For example, the
            // third constant selects position 2.
            setSelection(values.indexOfFirst { it == field.get(toggleModel) })
        }
    }
}
