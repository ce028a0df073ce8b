/*
 * Base screen for the vault's folder fragments. onCreateView inflates the layout id a subclass
 * returns, then onViewCreated hands that view to the subclass's initViews, so a subclass only
 * supplies a layout and binds its widgets. It also caches the attached Context. It offers helpers
 * that add or replace a fragment in the host activity's container while pushing a back-stack
 * entry, and it wires a toolbar back arrow to the activity's back press.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

abstract class BaseFragment extends Fragment {
    protected Context context = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Returns the Context cached in onAttach when there is one. The field is never cleared, so
     * after detach this still returns that Context rather than the framework's null.
     */
    @Override
    public Context getContext() {
        if (context != null)
            return context;
        return super.getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Both helpers name the back-stack entry after the fragment's simple class name, so a back
     * press undoes the transaction. Add keeps the current fragment underneath, while replace
     * removes it.
     */
    public void addFragment(@IdRes int containerViewId, Fragment fragment) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public void replaceFragment(@IdRes int containerViewId, Fragment fragment) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    protected abstract void initViews(View view);

    /**
     * Layout inflated by {@link #onCreateView}
     */
    protected abstract int getLayoutId();

    /**
     * Shows the back icon on the toolbar and goes back when it is tapped
     *
     * @param toolbar navigation toolbar
     */
    protected void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    /**
     * Navigation click listener set by {@link #setupToolbar(Toolbar)}
     */
    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }
}
