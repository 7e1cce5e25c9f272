/*
 * Shows the "about" tab of a user profile: a header part with birthday and languages, a contact
 * part with phone numbers, email addresses and postal address, or an empty layout when neither
 * part has anything to show. getInstance puts the network and user ids into the arguments.
 * onCreateView inflates the layout and creates the PhoneNumberUtil, and onViewCreated binds the
 * views and restores a profile kept as JSON. The host pushes data in through updateUserProfile and
 * loading state through setProgressViewVisibility. updateUserProfile first sets each row's text
 * and visibility, then derives the section headers and the content/empty switch from those rows.
 */
package com.vallelix.feature.user.profile;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.vallelix.extensions.ContextExtensionsKt;
import com.vallelix.module.data.model.api.response.UserResponse;
import com.vallelix.util.NavigationUtils;
import com.vallelix.util.NetworkColorUtils;
import com.vallelix.util.StringUtils;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.vallelix.spar.R;

public class UserProfileAboutFragment extends Fragment {

    /**
     * A host activity may implement this to report an ongoing load. initViews reads it once to set
     * the first state of the progress bar.
     */
    public interface LoadingState {
        boolean isLoading();
    }

    /**
     * Bundle key for the profile serialized as JSON by Gson, written in onSaveInstanceState and
     * read back in onViewCreated.
     */
    private static final String USER_PROFILE = "user_profile";

    private View contentLayout;
    private View emptyLayout;

    private TextView aboutText;
    private TextView contactInfoText;

    private View addressContainer;
    private View phoneContainer;
    private View emailContainer;
    private TextView birthdayText;
    private TextView languagesText;
    private TextView phoneText;
    private ImageView phoneIcon;
    private TextView emailText;
    private ImageView emailIcon;
    private TextView addressText;
    private ImageView addressIcon;

    private View contactSectionSeparator;

    private ProgressBar loadingTopProgressView;

    public static final String TAG = UserProfileAboutFragment.class.getSimpleName();

    private PhoneNumberUtil phoneNumberUtil;

    /**
     * Last profile handed to updateUserProfile or restored from saved state. The click listeners
     * and onSaveInstanceState read it, and it may be null.
     */
    private UserResponse userProfile;

    /**
     * onCreateView reads the ids back under these exact keys, so the keys must stay in sync.
     */
    public static UserProfileAboutFragment getInstance(String networkEid, String userEid) {
        Bundle args = new Bundle();
        args.putString("NETWORK_EID", networkEid);
        args.putString("USER_EID", userEid);

        UserProfileAboutFragment fragment = new UserProfileAboutFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile_about, container, false);
        view.setTag(TAG);

        Bundle args = getArguments();
        String networkEid = args.getString("NETWORK_EID");
        String userEid = args.getString("USER_EID");

        // Created each time the view is created. formatTelephoneNumbers needs it, so it must exist
        // before updateUserProfile runs.
        phoneNumberUtil = PhoneNumberUtil.createInstance(container.getContext());

        // Empty ids are only logged. The view is still returned as normal.
        if (TextUtils.isEmpty(networkEid) || TextUtils.isEmpty(userEid)) {
            Log.e(TAG, "UserProfileAboutFragment.onCreateView() - empty networkEid/userEid");
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        // Restores only when the key is present. If the saved profile was null, Gson wrote "null",
        // fromJson gives null back, and updateUserProfile then leaves the views alone.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(USER_PROFILE)) {
                userProfile = new Gson().fromJson(savedInstanceState.getString(USER_PROFILE), UserResponse.class);
                updateUserProfile(userProfile);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(USER_PROFILE, new Gson().toJson(userProfile));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void initViews(View view) {
        contentLayout = view.findViewById(R.id.contentContainer);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        aboutText = view.findViewById(R.id.aboutText);
        contactInfoText = view.findViewById(R.id.contactInfoText);
        addressContainer = view.findViewById(R.id.addressContainer);
        phoneContainer = view.findViewById(R.id.phoneContainer);
        emailContainer = view.findViewById(R.id.emailContainer);
        birthdayText = view.findViewById(R.id.birthdayText);
        languagesText = view.findViewById(R.id.languagesText);
        phoneText = view.findViewById(R.id.phoneText);
        phoneIcon = view.findViewById(R.id.phoneIcon);
        emailText = view.findViewById(R.id.emailText);
        emailIcon = view.findViewById(R.id.emailIcon);
        addressText = view.findViewById(R.id.addressText);
        addressIcon = view.findViewById(R.id.addressIcon);

        contactSectionSeparator = view.findViewById(R.id.contactSectionSeparator);

        // Improve readability of the multiline field with some line spacing
        phoneText.setLineSpacing(0, 1.5f);
        emailText.setLineSpacing(0, 1.5f);

        birthdayText.setOnClickListener(v -> {
            // LocalDate.parse expects ISO yyyy-MM-dd; as in updateUserProfile, a bad value is
            // caught here and the click does nothing.
            if (userProfile != null) {
                // The name is filled into the localized birthday text with String.format, which
                // becomes the event description.
                String eventDescription = String.format(getString(R.string.USER_PROFILE_THEIR_BIRTHDAY), userProfile.getFullName());
                LocalDate localDate;
                try {
                    localDate = LocalDate.parse(userProfile.getBirthday());
                } catch (DateTimeParseException e) {
                    return;
                }

                // Passes the parsed date, the description and the birth-date title string on to
                // NavigationUtils.
                NavigationUtils.launchExternalNewEvent(getActivity(), localDate, eventDescription, getString(R.string.PROFILE_EDIT_BIRTH_DATE));
            }
        });

        addressText.setOnClickListener(v -> {
            // Open the address in a maps app
            String uri = "geo:0,0?q=" + formatAddress(userProfile.getAddress(), true);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextExtensionsKt.startActivityOrInform(requireContext(), intent);
        });

        loadingTopProgressView = view.findViewById(R.id.horizontalProgressBar);
        NetworkColorUtils.setDefaultProgressBarColor(loadingTopProgressView);
        // The bar is shown only when the host implements LoadingState and reports a load in
        // progress. Any other host gets it hidden.
        setProgressViewVisibility(getActivity() instanceof LoadingState && ((LoadingState) getActivity()).isLoading());

        // Content stays hidden until updateUserProfile decides what to show, so an unfilled layout
        // never appears.
        contentLayout.setVisibility(View.GONE);
    }

    public void setProgressViewVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        loadingTopProgressView.setVisibility(visibility);
    }

    /**
     * Must run after onViewCreated, because it writes to the views bound in initViews. The profile
     * is stored even when there is no activity, so it is still saved with the state later.
     */
    public void updateUserProfile(UserResponse userProfile) {
        this.userProfile = userProfile;

        if (getActivity() != null && userProfile != null) {

            // Without a name object, the section title is built with an empty first name.
            String userName = userProfile.getName() != null ? userProfile.getName().getFirstName() : "";
            aboutText.setText(String.format(getString(R.string.ACCOUNT_ABOUT_SECTION_TITLE), userName));

            String birthday = userProfile.getBirthday();
            // An ISO date such as "1990-05-17" is shown in the device locale's long style, for
            // example "May 17, 1990" for US English.
            if (!TextUtils.isEmpty(birthday)) {
                try {
                    LocalDate localDate = LocalDate.parse(birthday);
                    Locale locale = Locale.getDefault();
                    DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);
                    birthday = localDate.format(dtf.withLocale(locale));
                    // This might throw DateTimeParseException if the format from server is wrong but we still go with the raw text.
                } catch (DateTimeParseException e) { /* Leave the raw text */ }
            }
            setTextToView(birthday, birthdayText);
            setTextToView(formatLanguages(userProfile.getLanguages()), languagesText);

            // Reads visibilities set by the two setTextToView calls above, so those calls must
            // come first. The header shows only when at least one of the two rows shows.
            boolean metadataVisible = birthdayText.getVisibility() == View.VISIBLE || languagesText.getVisibility() == View.VISIBLE;
            aboutText.setVisibility(metadataVisible ? View.VISIBLE : View.GONE);

            Spannable phoneString = formatTelephoneNumbers(userProfile.getTelephoneNumbers());
            updateMultilineField(phoneString, phoneText, phoneIcon, phoneContainer);
            if (!TextUtils.isEmpty(phoneString)) {
                // addLinks works on the text already in the TextView, so updateMultilineField has
                // to set it first. The matches become tel: links.
                LinkifyCompat.addLinks(phoneText, Patterns.PHONE, "tel:");
                StringUtils.removeUnderlines(phoneText.getText());
            }

            String emails = formatEmails(userProfile.getEmailAddresses());
            updateMultilineField(emails, emailText, emailIcon, emailContainer);
            if (!TextUtils.isEmpty(emails)) {
                LinkifyCompat.addLinks(emailText, Linkify.EMAIL_ADDRESSES);
                StringUtils.removeUnderlines(emailText.getText());
            }

            // Multi-line form, so each part of the address sits on its own line in the view.
            updateMultilineField(formatAddress(userProfile.getAddress(), false), addressText, addressIcon, addressContainer);

            // Derived from the three rows just updated. Phone, email or address showing turns on
            // both the contact title and the separator.
            boolean contactInfoVisible = phoneContainer.getVisibility() == View.VISIBLE
                    || emailContainer.getVisibility() == View.VISIBLE
                    || addressContainer.getVisibility() == View.VISIBLE;
            contactInfoText.setVisibility(contactInfoVisible ? View.VISIBLE : View.GONE);
            contactSectionSeparator.setVisibility(contactInfoVisible ? View.VISIBLE : View.GONE);

            // Example: a profile with no birthday, languages, phones, emails or address hides both
            // titles, so only the empty layout is shown.
            if (aboutText.getVisibility() == View.VISIBLE || contactInfoText.getVisibility() == View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                contentLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hidden addresses are skipped and primary ones are moved to the front. For example [a, b
     * (primary), c] gives "b\na\nc", and with several primaries the later one ends up first. A
     * null list, or one with every entry hidden, gives "".
     */
    private String formatEmails(List<UserResponse.EmailAddress> emailAddresses) {
        if (emailAddresses == null) {
            return "";
        }

        List<String> emails = new ArrayList<>();
        for (UserResponse.EmailAddress emailAddress : emailAddresses) {
            if (emailAddress.isHiddenSafe()) {
                continue;
            }

            String email = emailAddress.getValue();
            if (emailAddress.isPrimary()) {
                emails.add(0, email);
            } else {
                emails.add(email);
            }
        }

        return TextUtils.join("\n", emails);
    }

    /**
     * Puts content into a row and shows it, or hides the whole row when the content is null or
     * empty. The top padding centres the icon on the first text line. For example, a line height
     * (bottom − top + leading) of 28.5 px with a 24 px icon gives (int) 4.5 = 4, then 4 / 2 = 2
     * px. The icon must have a drawable.
     */
    private void updateMultilineField(CharSequence content, TextView fieldTextView, ImageView imageView, View container) {
        if (!TextUtils.isEmpty(content)) {
            Paint.FontMetrics fontMetrics = fieldTextView.getPaint().getFontMetrics();
            imageView.setPadding(0, (int)((fontMetrics.bottom - fontMetrics.top + fontMetrics.leading) - imageView.getDrawable().getIntrinsicHeight()) / 2, 0, 0);
            fieldTextView.setText(content);
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }

    }

    /**
     * Same show-or-hide rule as updateMultilineField, for a single TextView. Underlines are only
     * stripped when the stored text is Spannable.
     */
    private void setTextToView(CharSequence content, TextView v) {
        if (!TextUtils.isEmpty(content)) {
            v.setText(content);
            v.setVisibility(View.VISIBLE);
            if (v.getText() instanceof Spannable) {
                StringUtils.removeUnderlines(v.getText());
            }
        }
        else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Each code becomes its display name in the default locale, joined with ", ". For example
     * ["en", "nl"] gives "English, Dutch" in an English locale. Null gives null and an empty list
     * gives "", and both hide the row.
     */
    private String formatLanguages(List<String> languages) {
        if (languages == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < languages.size(); i++) {
            sb.append(new Locale(languages.get(i)).getDisplayLanguage());
            if (i < languages.size() - 1) { sb.append(", "); }
        }
        return sb.toString();
    }


    /**
     * Entries are separated by newlines. When an IDD code is present, '+' + code + value is
     * parsed; because it starts with '+', no region is needed, and the number is shown in
     * international format. A parse failure, or no code, leaves the raw value. A null list returns
     * null, which hides the row.
     */
    private Spannable formatTelephoneNumbers(List<UserResponse.TelephoneNumber> telephoneNumbers) {
        if (telephoneNumbers == null) {
            return null;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (UserResponse.TelephoneNumber telephoneNumber : telephoneNumbers) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            String phone;
            if (!TextUtils.isEmpty(telephoneNumber.getIddCode())) {
                try {
                    String phoneWithCountryCode = "+" + telephoneNumber.getIddCode() + telephoneNumber.getValue();
                    Phonenumber.PhoneNumber phoneNumberObj = phoneNumberUtil.parse(phoneWithCountryCode, null);
                    phone = phoneNumberUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException ex) {
                    phone = telephoneNumber.getValue();
                }
            } else {
                phone = telephoneNumber.getValue();
            }

            if (telephoneNumber.getLabel() != null) {
                // The label follows the number after one space. The span starts at phone.length()
                // + 1, just past that space, so only "(Label)" turns grey. For example, with phone
                // "123" the span covers indexes 4 to the end.
                String stringForLabel = " (" + getStringForLabel(telephoneNumber.getLabel()) + ")";
                String spanText = phone + stringForLabel;

                SpannableString spannable = new SpannableString(spanText);
                final int labelColor = ContextCompat.getColor(getContext(), R.color.grey_500);
                spannable.setSpan(
                        new ForegroundColorSpan(labelColor),
                        phone.length() + 1,
                        spanText.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sb.append(spannable);
            } else {
                sb.append(phone);
            }
        }
        return sb;
    }

    /**
     * WORK, HOME and PRIVATE have their own strings. Every other value falls through to the
     * internal label.
     */
    private String getStringForLabel(UserResponse.ContactLabel label) {
        switch (label) {
            case WORK:
                return getString(R.string.PROFILE_EDIT_LABEL_WORK);

            case HOME:
                return getString(R.string.PROFILE_EDIT_LABEL_HOME);

            case PRIVATE:
                return getString(R.string.PROFILE_EDIT_LABEL_PRIVATE);

            default:
                return getString(R.string.PROFILE_EDIT_LABEL_INTERNAL);
        }
    }

    /**
     * Null gives null, which hides the address row. The single-line form adds commas but keeps the
     * newlines. For example, lines ["Main 1"], postal code "1234AB", city "Town" and a country
     * code give "Main 1\n1234 AB Town\n" followed by the country name, or "Main 1,\n1234 AB
     * Town,\n" followed by the country name in single-line form.
     */
    private String formatAddress(UserResponse.Address address, boolean singleLine) {
        if (address == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        if (address.getLines() != null && address.getLines().size() > 0) {
            String delim = singleLine ? ",\n" : "\n";
            // Join lines => "Line XX \n Line YY"
            sb.append(TextUtils.join(delim, address.getLines()));
            // The trailing delimiter separates the street lines from the postal code and city, so
            // no separator is added before them later.
            sb.append(delim);
        }

        if (!TextUtils.isEmpty(address.getPostalCode())) {
            // The zero-width lookarounds split at every change between digit and non-digit without
            // dropping any characters, so "1234AB" becomes ["1234", "AB"] and is joined as "1234
            // AB".
            String[] numbersAndLetters = address.getPostalCode().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
            if (numbersAndLetters.length > 0) {
                sb.append(TextUtils.join(" ", numbersAndLetters));
            }
        }

        if (!TextUtils.isEmpty(address.getCity())) {
            if (!TextUtils.isEmpty(address.getPostalCode())) {
                sb.append(" ");
            }

            sb.append(address.getCity());

            if (singleLine) {
                sb.append(",");
            }
        }

        if (!TextUtils.isEmpty(address.getCountry())) {
            // A newline goes in only when the postal code or city came before. After street lines
            // alone, the trailing delimiter already separates them.
            if (!TextUtils.isEmpty(address.getPostalCode()) || !TextUtils.isEmpty(address.getCity())) {
                sb.append("\n");
            }

            // Builds a locale holding only the region code, so this gives that region's display
            // name in the default locale.
            sb.append(new Locale("", address.getCountry()).getDisplayCountry());
        }

        return sb.toString();
    }
}
