/*
 * Dagger fills in the view-model factory when the fragment attaches, and the subclass's layout is
 * inflated. Once the view exists, the fragment-scoped ProfileSettingsViewModel gets the network
 * eid and its states are observed for the lifetime of the view. Error states go to ErrorHandler,
 * and ChooseCountry opens a country list whose pick goes back to onCountrySelected. Every other
 * state goes to the subclass's observer. The protected helpers let subclasses fill fields without
 * overwriting the user's typing and read back trimmed text.
 */
package com.vallelix.feature.settings.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vallelix.error.ErrorHandler;
import com.vallelix.ui.state.UiState;
import com.vallelix.util.NetworkColors;
import com.vallelix.util.UiUtils;

import java.util.Locale;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

/**
 * Base of the profile settings screens: inflates the screen's layout, gives it the view model of the
 * network in its "NETWORK_EID" argument, and shows errors and the country choice for all of them.
 */
public abstract class ProfileSettingsFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    @Inject
    ViewModelProvider.Factory viewModelFactory;

    protected ProfileSettingsViewModel profileSettingsViewModel;

    /** Receives the screen's states. */
    public abstract Observer<UiState> provideUiStateObserver();

    @LayoutRes
    public abstract int provideLayout();

    @Override
    public void onAttach(@NonNull Context context) {
        // Injection comes before super.onAttach so that viewModelFactory is set before any later
        // lifecycle step can need it.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(provideLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The owner is the fragment, so the same view model is returned each time the view is
        // recreated, and its saved contact info survives.
        profileSettingsViewModel = new ViewModelProvider(this, viewModelFactory).get(ProfileSettingsViewModel.class);
        // requireArguments throws when the fragment has no arguments, and init takes a non-null
        // Kotlin String, so "NETWORK_EID" must be present.
        profileSettingsViewModel.init(requireArguments().getString("NETWORK_EID"));
        // The subclass's observer is asked for once per view, before the subscription starts.
        final Observer<UiState> observer = provideUiStateObserver();
        // Observing with the view's lifecycle owner stops delivery when the view is destroyed, and
        // a new view subscribes again.
        profileSettingsViewModel.observeUiState(getViewLifecycleOwner(), uiState -> {
            if (uiState instanceof ProfileSettingsUiState.Error) {
                ErrorHandler.handleError(getActivity(), ((ProfileSettingsUiState.Error) uiState).getError());
            } else if (uiState == ProfileSettingsUiState.ChooseCountry.INSTANCE) {
                // ChooseCountry is a Kotlin object, so the identity check against INSTANCE is
                // enough.
                chooseCountry();
            } else {
                observer.onChanged(uiState);
            }
        });
    }

    private void chooseCountry() {
        // Labels are built at the same index as the ISO codes, so the tapped position `which` maps
        // back to the code. For example, "NL" becomes "Netherlands (NL)" when the default locale
        // is English.
        final String[] regions = Locale.getISOCountries();
        final String[] names = new String[regions.length];
        for (int i = 0; i < regions.length; i++) {
            names[i] = new Locale("", regions[i]).getDisplayCountry() + " (" + regions[i] + ")";
        }
        // The dialog has only items and no buttons. A tap dismisses it and sends the two-letter
        // region code, not the label.
        new AlertDialog.Builder(requireContext())
                .setItems(names, (dialog, which) -> profileSettingsViewModel.onCountrySelected(regions[which]))
                .show();
    }

    /** Shows [value] in the field, unless the user is typing in it. */
    protected void updateValue(TextInputEditText editText, String value) {
        // Skipping setText when the text already matches keeps the cursor in place and avoids
        // firing text watchers for no change.
        if (!editText.hasFocus() && !TextUtils.equals(editText.getText(), value)) {
            editText.setText(value);
        }
    }

    protected String getInputLayoutText(TextInputEditText editText) {
        // getText may be null, which gives an empty string. Trimming makes a whitespace-only entry
        // read as empty.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    protected void setInputColor(TextInputLayout layout) {
        // The field is tinted with the current network's toolbar background color.
        UiUtils.INSTANCE.updateTextInputLayoutColors(layout, NetworkColors.getInstance().getToolbarBgColor());
    }
}
