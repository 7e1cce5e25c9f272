/*
 * An abstract base for profile screens that show tabs under a collapsing toolbar, where subclasses
 * supply the pages and the profile loading. onCreate requires a non-empty NETWORK_EID extra.
 * initOnCreate then wires the toolbar, collapsing bar, pager and tabs, and lets tab fragments
 * drive the floating action button. Expanding or collapsing the app bar recolors the tab text,
 * indicator, navigation icon, menu icons and overflow icon. Errors from loading can offer a retry
 * that calls loadProfile again.
 */
package com.vallelix.ui.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.vallelix.error.ErrorHandler;
import com.vallelix.extensions.FrameworkExtensionsKt;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.ui.view.ExpandableFab;
import com.vallelix.ui.view.FabState;
import com.vallelix.ui.view.ScalableTabLayout;
import com.vallelix.util.ColorBrightness;
import com.vallelix.util.ColorUtil;
import com.vallelix.util.NetworkColorUtils;
import com.vallelix.util.NetworkColors;
import com.vallelix.util.NetworkUtils;
import com.vallelix.util.helper.AppBarExpandedChangedListener;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import kotlin.Unit;
import nl.vallelix.spar.R;

public abstract class ProfileWithTabsActivity extends AppCompatActivity {
    private static final String TAG = ProfileWithTabsActivity.class.getSimpleName();

    /**
     * Read from the intent in onCreate; once onCreate returns it is never null or empty.
     */
    protected String networkEid;

    protected ExpandableFab expandableFab;
    protected Toolbar toolbar;
    protected CollapsingToolbarLayout collapsingToolbarLayout;
    protected ViewPager viewPager;
    protected ScalableTabLayout tabLayout;
    /**
     * Null until the options menu is created, so setAppBarExpanded skips menu tinting before then.
     */
    protected Menu menu;

    @Inject
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so injected fields are set before the superclass
        // restores any state.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        networkEid = getIntent().getStringExtra("NETWORK_EID");

        // TextUtils.isEmpty is true for both null and "", so a missing extra throws and the
        // activity fails at creation.
        if (TextUtils.isEmpty(networkEid)) {
            throw new IllegalArgumentException("Argument networkEid has to be specified.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so later app bar expand or collapse changes can tint the menu icons.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing if initOnCreate has not run or the layout has no expandableFab.
     */
    protected void setFabState(FabState fabState) {
        if (expandableFab != null) {
            expandableFab.setState(fabState);
        }
    }

    /**
     * Called from initTabLayout before the tabs are linked, so setupWithViewPager builds the tabs
     * from the adapter set here.
     */
    protected abstract void setupViewPager(ViewPager viewPager);

    /**
     * Also the retry action for the snackbars in handleError.
     */
    protected abstract void loadProfile();

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow acts like Back and returns true to mark it handled.
        onBackPressed();
        return true;
    }

    public void handleError(Throwable throwable) {
        // Stays null for a throwable that is not an ApiError, or for an ApiError without a code,
        // and both go to the generic handler.
        ApiError.Code errorCode = null;
        if (throwable instanceof ApiError) {
            // error code is nullable
            // noinspection ConstantConditions
            errorCode = ((ApiError) throwable).getCode();
        }

        if (errorCode == null) {
            ErrorHandler.handleError(this, throwable);
        } else {
            switch (errorCode) {
                case NO_CONNECTION:
                    NetworkUtils.showNoConnectionSnackbar(this, v -> loadProfile());
                    break;
                case DOWN_FOR_SCHEDULED_MAINTENANCE:
                    // An indefinite snackbar stays shown until the user retries or it is
                    // dismissed.
                    FrameworkExtensionsKt.makeSnackbar(this, R.string.ERROR_CODE_5000, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.RETRY_BUTTON_TITLE, v -> loadProfile())
                            .show();
                    break;
                default:
                    ErrorHandler.handleError(this, throwable);
                    break;
            }
        }
    }

    public int getCurrentPage() {
        // Returns -1 when initOnCreate has not yet found the pager.
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    /**
     * Looks views up by id, so the content view holding them must already be set.
     * setSupportActionBar must come before getSupportActionBar, which would otherwise return null.
     */
    protected void initOnCreate() {
        expandableFab = findViewById(R.id.expandableFab);
        toolbar = findViewById(R.id.profile_tab_activity_toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initCollapsingToolbarLayout();
        initTabLayout();
        // A tab that drives the action button (a timeline) gets it once its view is there.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                if (!(f instanceof SimpleFragmentContainerActionListener)) return;
                SimpleFragmentContainerActionListener tab = (SimpleFragmentContainerActionListener) f;
                // A restricted configuration hides the button with NONE, whatever fab state it
                // carries.
                tab.onUpdateRequired(configuration -> setFabState(configuration.isRestricted() ? FabState.NONE.INSTANCE : configuration.getFabState()));
                // Each matching tab view replaces the click listener, so clicks go to the tab
                // whose view was created most recently. The current fab state decides the action
                // and passes it back to that tab.
                expandableFab.setOnClickListener(button -> expandableFab.getState().onClick(button, action -> {
                    tab.onFabClicked(action);
                    return Unit.INSTANCE;
                }));
            }
        }, false);
    }

    private void initCollapsingToolbarLayout() {
        collapsingToolbarLayout = findViewById(R.id.profile_tab_activity_collapse_toolbar);
        NetworkColorUtils.updateCollapsingToolbarAndStatusBarColors(this, collapsingToolbarLayout);

        AppBarLayout appBarLayout = findViewById(R.id.profile_tab_activity_appbar);
        // Only the switch between expanded and collapsed reaches setAppBarExpanded.
        appBarLayout.addOnOffsetChangedListener(new AppBarExpandedChangedListener() {
            @Override
            public void onExpandedChanged(boolean expanded) {
                setAppBarExpanded(expanded);
            }
        });
    }

    private void initTabLayout() {
        viewPager = findViewById(R.id.profile_tab_activity_view_pager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.profile_tab_activity_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Expanded gives white text and white_80 for unselected tabs. Collapsed gives the network
     * toolbar foreground color and a lighter shade of it.
     */
    private void setAppBarExpanded(boolean expanded) {
        int textColor;
        int indicatorColor;
        if (expanded) {
            textColor = ContextCompat.getColor(this, R.color.white);
            indicatorColor = ContextCompat.getColor(this, R.color.white_80);
        } else {
            textColor = NetworkColors.getInstance().getToolbarFgColor();
            indicatorColor = ColorUtil.alterColorBrightness(ColorBrightness.LIGHT, textColor);
        }
        // Unselected tabs get indicatorColor and the selected tab gets textColor.
        tabLayout.setTabTextColors(indicatorColor, textColor);
        tabLayout.setSelectedTabIndicatorColor(textColor);
        NetworkColorUtils.setToolbarNavigationIconColor(toolbar, textColor);

        if (menu != null) {
            NetworkColorUtils.setMenuIconsTint(menu, textColor);
        }

        // The toolbar may have no overflow icon, so null is skipped.
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            NetworkColorUtils.tintDrawableSafely(overflowIcon, textColor);
        }
    }
}
