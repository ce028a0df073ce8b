/*
 * Inflates a fresh view on each onCreateView and calls onInitView every time a view is created,
 * so, unlike BaseFragment, a fragment coming back from the back stack is initialized again.
 */
package com.dallavan.superapplocker.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that inflates {@link #getLayoutResId()} and hands the view to {@link #onInitView(View)}.
 */
public abstract class BaseLayoutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passing false lets the fragment manager add the view to the container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onInitView(view);
    }

    protected abstract int getLayoutResId();

    protected abstract void onInitView(View view);
}
