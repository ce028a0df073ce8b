/*
 * Fragment base that keeps the Context passed to onAttach and returns it from getContext; the
 * other overrides only call through to Fragment, so subclasses can override them as usual.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class BaseContextFragment extends Fragment {
    /**
     * Set in onAttach and not cleared in onDetach, so once the fragment has been attached,
     * getContext keeps returning this context.
     */
    protected Context context = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Context getContext() {
        // Before the first onAttach the field is null, and Fragment's own context is returned
        // instead.
        return context != null ? context : super.getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
