package com.dallavan.superapplocker.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.superapplocker.util.ThemeResources;

import applock.cleaner.application.lock.R;

/**
 * Base of the app's screens hosted in an activity: the subclass supplies a layout id and an
 * initViews hook. The inflated view is kept, so a fragment coming back from the back stack shows
 * the same view and is not initialized again.
 */
public abstract class BaseFragment extends Fragment {
    protected Context context;
    protected Context appContext;
    protected FragmentActivity activity;
    private View rootView;
    private boolean initialized;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!initialized) {
            initialized = true;
            initViews(view);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    /**
     * A permission asked through this fragment comes back here; a grant goes on in
     * {@link #onPermissionGranted(int)}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        }
    }

    protected void onPermissionGranted(int requestCode) {
    }

    /**
     * Back pressed while this fragment is on top: by default it leaves the back stack.
     */
    public void onBackPressed() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Shows the back icon on the toolbar; a tap goes back through the activity.
     */
    protected void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    protected void addFragment(@IdRes int containerViewId, Fragment fragment) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    protected void replaceFragment(@IdRes int containerViewId, Fragment fragment) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    protected void showFragment(@IdRes int containerViewId, Fragment fragment) {
        addFragment(containerViewId, fragment);
    }

    protected void setStatusBarColor(@ColorRes int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()) {
            requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), colorRes));
        }
    }

    protected void resetStatusBarColor() {
        setStatusBarColor(ThemeResources.getThemeColor());
    }
}
