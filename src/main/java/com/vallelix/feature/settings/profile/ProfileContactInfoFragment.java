/*
 * Shows and edits a user's contact details: a postal address in five text fields, plus phone and
 * email lists of any length. When the fragment starts, it asks the shared profileSettingsViewModel
 * to load contact data. Each ContactInfo state that reaches the observer refills the address
 * fields and reconciles the phone and email sections, reusing, adding or removing rows to match
 * the list sizes. Edits flow back to the view model: a focus change on an address field sends the
 * whole address, and finishing a phone or email edit resends every entry in that section. Picking
 * a phone country code opens an activity with request code 37, and its result goes to the row
 * whose tag matches.
 */
package com.vallelix.feature.settings.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputEditText;
import com.vallelix.feature.settings.profile.selection.PhoneIddSelectionActivity;
import com.vallelix.feature.settings.profile.view.EmailInputView;
import com.vallelix.feature.settings.profile.view.SettingsEntryUpdateListener;
import com.vallelix.feature.settings.profile.view.SettingsInputView;
import com.vallelix.feature.settings.profile.view.TelephoneInputView;
import com.vallelix.module.data.model.api.response.UserResponse;
import com.vallelix.ui.state.UiState;
import com.vallelix.ui.view.SectionView;
import com.vallelix.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import nl.vallelix.spar.R;

/**
 * Passing this as the click and focus listener in onViewCreated requires ProfileSettingsFragment
 * to provide those listener types. The phone interface lets each phone row ask this fragment to
 * open the country-code picker.
 */
public class ProfileContactInfoFragment extends ProfileSettingsFragment
        implements TelephoneInputView.PhoneDataRequestedListener
{
    private TextInputEditText addressTextInputEditText;
    private TextInputEditText addressOptionalTextInputEditText;
    private TextInputEditText zipCodeTextInputEditText;
    private TextInputEditText cityTextInputEditText;
    private TextInputEditText countryTextInputEditText;

    /**
     * Each child of these sections is expected to be a TelephoneInputView or an EmailInputView,
     * one per entry. The getters and onActivityResult cast children to those types, so any other
     * child view would make them fail.
     */
    private SectionView phoneSectionView;
    private SectionView emailSectionView;

    @Override
    public Observer<UiState> provideUiStateObserver() {
        // Only ContactInfo states are handled here. Any other UiState from the shared view model
        // is ignored by this fragment.
        return uiState -> {
            if (uiState instanceof ProfileSettingsUiState.ContactInfo) {
                handleContactInfoUiState((ProfileSettingsUiState.ContactInfo) uiState);
            }
        };
    }

    @Override
    public int provideLayout() {
        return R.layout.fragment_settings_profile_contact;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.addressTextInputEditText = view.findViewById(R.id.addressTextInputEditText);
        this.addressTextInputEditText.setOnFocusChangeListener(this);

        this.addressOptionalTextInputEditText = view.findViewById(R.id.addressOptionalTextInputEditText);
        this.addressOptionalTextInputEditText.setOnFocusChangeListener(this);

        this.zipCodeTextInputEditText = view.findViewById(R.id.zipCodeTextInputEditText);
        this.zipCodeTextInputEditText.setOnFocusChangeListener(this);

        this.cityTextInputEditText = view.findViewById(R.id.cityTextInputEditText);
        this.cityTextInputEditText.setOnFocusChangeListener(this);

        // The country field gets a click listener, not a focus listener. A tap goes to
        // onCountryClicked, and the country text is only sent when one of the other four address
        // fields changes focus.
        this.countryTextInputEditText = view.findViewById(R.id.countryTextInputEditText);
        this.countryTextInputEditText.setOnClickListener(this);

        this.phoneSectionView = view.findViewById(R.id.phoneSectionView);
        this.emailSectionView = view.findViewById(R.id.emailSectionView);

        initInputColor(view);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because the load sits in onStart, the data is requested again each time the fragment
        // starts, for example after returning from the country-code picker activity.
        profileSettingsViewModel.loadProfileContact();
    }

    /**
     * When a phone edit ends, the listener sends the full list read back from every row, not just
     * the edited entry. The view model therefore always receives the section's current state. Edit
     * start is a no-op.
     */
    private final SettingsEntryUpdateListener<UserResponse.TelephoneNumber, SettingsInputView> phoneListener = new SettingsEntryUpdateListener<UserResponse.TelephoneNumber, SettingsInputView>() {
        @Override
        public void onEntryEditStart(SettingsInputView settingsInputView, UserResponse.TelephoneNumber entry) {

        }

        @Override
        public void onEntryEditEnd(SettingsInputView settingsInputView) {
            profileSettingsViewModel.setUserPhones(getTelephoneNumbers());
        }

        @Override
        public void onEntryCleared(SettingsInputView settingsInputView, UserResponse.TelephoneNumber entry) {
            profileSettingsViewModel.onPhoneClearedClicked(entry);
        }
    };

    /**
     * Works like phoneListener. Ending an edit resends every email row's entry, and clearing
     * forwards only the cleared entry.
     */
    private final SettingsEntryUpdateListener<UserResponse.EmailAddress, SettingsInputView> emailListener = new SettingsEntryUpdateListener<UserResponse.EmailAddress, SettingsInputView>() {
        @Override
        public void onEntryEditStart(SettingsInputView settingsInputView, UserResponse.EmailAddress entry) {

        }

        @Override
        public void onEntryEditEnd(SettingsInputView settingsInputView) {
            profileSettingsViewModel.setUserEmails(getEmailAddresses());
        }

        @Override
        public void onEntryCleared(SettingsInputView settingsInputView, UserResponse.EmailAddress entry) {
            profileSettingsViewModel.onEmailCleared(entry);
        }
    };

    /**
     * Reads entries in child order, so index i in the list matches the i-th row placed by
     * displayPhoneNumbers.
     */
    private ArrayList<UserResponse.TelephoneNumber> getTelephoneNumbers() {
        ArrayList<UserResponse.TelephoneNumber> telephoneNumbers = new ArrayList<>(phoneSectionView.getChildCount());
        for (int i = 0; i < phoneSectionView.getChildCount(); i++) {
            telephoneNumbers.add(((TelephoneInputView) phoneSectionView.getChildAt(i)).getEntry());
        }
        return telephoneNumbers;
    }

    private ArrayList<UserResponse.EmailAddress> getEmailAddresses() {
        ArrayList<UserResponse.EmailAddress> emailAddresses = new ArrayList<>(emailSectionView.getChildCount());
        for (int i = 0; i < emailSectionView.getChildCount(); i++) {
            emailAddresses.add(((EmailInputView) emailSectionView.getChildAt(i)).getEntry());
        }
        return emailAddresses;
    }

    /**
     * Reconciles the rows with the list. Existing rows are updated in place, extra entries get new
     * rows with a 16 dp bottom margin, and surplus rows are removed from the end. Example: with 3
     * rows and 1 number, row 0 is updated and rows 2 and 1 are removed. With 1 row and 3 numbers,
     * row 0 is updated and two rows are appended. A null list clears the section.
     */
    private void displayPhoneNumbers(List<UserResponse.TelephoneNumber> phoneNumbers) {
        if (phoneNumbers == null) {
            phoneSectionView.removeAllViews();
            return;
        }

        final int currentViewCount = phoneSectionView.getChildCount();
        // Update currently added to the view
        for (int i = 0; i < phoneNumbers.size(); i++) {
            if (i < currentViewCount) {
                TelephoneInputView phoneInputView = (TelephoneInputView) phoneSectionView.getChildAt(i);
                phoneInputView.update(phoneNumbers.get(i));
                // Listeners are set again on reused rows as well, so every row ends up pointing at
                // this fragment's listeners.
                phoneInputView.setUpdateListener(phoneListener);
                phoneInputView.setPhoneDataRequestedListener(this);
            } else {
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                params.setMargins(0, 0, 0, UiUtils.convertDpsToPixels(getResources(), 16));
                TelephoneInputView phoneInputView = new TelephoneInputView(getContext());

                phoneInputView.setLayoutParams(params);
                phoneSectionView.addView(phoneInputView);

                phoneInputView.update(phoneNumbers.get(i));
                phoneInputView.setUpdateListener(phoneListener);
                phoneInputView.setPhoneDataRequestedListener(this);
            }
        }

        if (phoneNumbers.size() < currentViewCount) {
            // Removing from the highest index downward keeps the lower indices stable. Removing
            // upward would shift the remaining children and take out the wrong rows.
            for (int i = currentViewCount - 1; i >= phoneNumbers.size(); i--) {
                phoneSectionView.removeViewAt(i);
            }
        }
    }

    /**
     * Unlike the phone and email lists, addressInfo is not null-checked: its getters are called
     * directly, so it must be present.
     */
    private void displayAddress(ProfileSettingsUiState.ContactInfo.AddressInfo addressInfo) {
        updateValue(addressTextInputEditText, addressInfo.getAddress());
        updateValue(addressOptionalTextInputEditText, addressInfo.getOptionalAddress());
        updateValue(zipCodeTextInputEditText, addressInfo.getPostalCode());
        updateValue(cityTextInputEditText, addressInfo.getCity());
        updateValue(countryTextInputEditText, addressInfo.getCountry());
    }

    /**
     * Uses the same reuse, append and trim steps as displayPhoneNumbers. Email rows get only the
     * update listener, since they have no country-code picker.
     */
    private void displayEmailAddress(List<UserResponse.EmailAddress> emailAddresses) {
        if (emailAddresses == null) {
            emailSectionView.removeAllViews();
            return;
        }

        final int currentViewCount = emailSectionView.getChildCount();
        // Update currently added to the view
        for (int i = 0; i < emailAddresses.size(); i++) {
            if (i < currentViewCount) {
                EmailInputView emailInputView = (EmailInputView) emailSectionView.getChildAt(i);
                emailInputView.update(emailAddresses.get(i));
                emailInputView.setUpdateListener(emailListener);
            } else {
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                params.setMargins(0, 0, 0, UiUtils.convertDpsToPixels(getResources(), 16));
                EmailInputView emailInputView = new EmailInputView(getContext());

                emailInputView.setLayoutParams(params);
                emailSectionView.addView(emailInputView);

                emailInputView.update(emailAddresses.get(i));
                emailInputView.setUpdateListener(emailListener);
            }
        }

        if (emailAddresses.size() < currentViewCount) {
            for (int i = currentViewCount - 1; i >= emailAddresses.size(); i--) {
                emailSectionView.removeViewAt(i);
            }
        }
    }

    @Override
    public void onIddCodeRequested(int callingViewId, String selectedCountryCode) {
        // The calling row's view id is sent to the picker so the result can be routed back to that
        // row. Code 37 is the request code that onActivityResult checks for.
        startActivityForResult(PhoneIddSelectionActivity.getStartIntent(getContext(), callingViewId, selectedCountryCode), 37);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results for other request codes return here, before data is read.
        if (resultCode != Activity.RESULT_OK || requestCode != 37) {
            return;
        }

        // If the extra is missing, the id falls back to -1 and the selected code to null.
        int callingViewId = data.getIntExtra("calling_view_id", -1);
        String selectedIdd = data.getStringExtra("selected_country");

        for (int i = 0; i < phoneSectionView.getChildCount(); i++) {
            View cc = phoneSectionView.getChildAt(i);
            // callingViewId is boxed to Integer for equals, so only an Integer tag with the same
            // value matches. The first matching row receives the code and the loop stops. If no
            // row matches, the result is dropped.
            if (cc.getTag() != null && cc.getTag().equals(callingViewId)) {
                ((TelephoneInputView) cc).onIddReceived(selectedIdd);
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The id check keeps a click from any other view from starting the country flow.
        if (v.getId() == R.id.countryTextInputEditText) {
            profileSettingsViewModel.onCountryClicked();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // hasFocus is not checked, so both gaining and losing focus on any of the four fields send
        // all five address values, including country.
        if (view.getId() == R.id.addressTextInputEditText
            || view.getId() == R.id.addressOptionalTextInputEditText
            || view.getId() == R.id.zipCodeTextInputEditText
            || view.getId() == R.id.cityTextInputEditText
        ) {
            profileSettingsViewModel.setUserAddress(
                    getInputLayoutText(addressTextInputEditText),
                    getInputLayoutText(addressOptionalTextInputEditText),
                    getInputLayoutText(zipCodeTextInputEditText),
                    getInputLayoutText(cityTextInputEditText),
                    getInputLayoutText(countryTextInputEditText)
            );
        }
    }

    private void handleContactInfoUiState(ProfileSettingsUiState.ContactInfo contactInfo) {
        displayAddress(contactInfo.getAddress());
        displayEmailAddress(contactInfo.getEmailAddresses());
        displayPhoneNumbers(contactInfo.getTelephoneNumbers());
    }

    private void initInputColor(View view) {
        setInputColor(view.findViewById(R.id.addressTextInputLayout));
        setInputColor(view.findViewById(R.id.addressOptionalTextInputLayout));
        setInputColor(view.findViewById(R.id.zipCodeTextInputLayout));
        setInputColor(view.findViewById(R.id.cityTextInputLayout));
        setInputColor(view.findViewById(R.id.countryTextInputLayout));
    }

    /**
     * Stores networkEid in the arguments bundle under "NETWORK_EID". Android keeps fragment
     * arguments when it recreates the fragment, so the value survives recreation.
     */
    public static ProfileContactInfoFragment getInstance(String networkEid) {
        Bundle bundle = new Bundle();
        bundle.putString("NETWORK_EID", networkEid);
        ProfileContactInfoFragment profileContactInfoFragment = new ProfileContactInfoFragment();
        profileContactInfoFragment.setArguments(bundle);
        return profileContactInfoFragment;
    }
}
