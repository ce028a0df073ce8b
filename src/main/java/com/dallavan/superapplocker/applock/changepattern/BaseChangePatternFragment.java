/*
 * Lets the user set or change the unlock pattern in up to three steps: confirm the old pattern,
 * draw a new one, then draw it again. Subclasses supply the layout and, through createPresenter,
 * the PatternController. The base class routes every drawn pattern to onPasscodeEntered with the
 * controller's correct or wrong verdict. The controller's expected pattern changes along the way:
 * the saved one for the old step, none for the new step, and the freshly drawn one for
 * confirmation. On success the pattern is saved, the fragment is popped and the listener is told
 * the new pattern.
 */
package com.dallavan.superapplocker.applock.changepattern;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.PatternUtils;

public abstract class BaseChangePatternFragment extends Fragment {

    protected PatternController presenter;
    private TextView titleView;
    /**
     * Holds one of the three STEP constants; updateTitle maps each one to a title.
     */
    protected int step;
    protected static final int STEP_OLD_PASSCODE = 1;
    protected static final int STEP_NEW_PASSCODE = 2;
    protected static final int STEP_CONFIRM_PASSCODE = 3;
    /**
     * Read only by setupToolbar during onViewCreated, so setChanging must be called before the
     * view is created to affect the title.
     */
    private boolean changing;
    protected PasscodeChangeListener passcodeChangeListener;
    private int[] backgroundResIds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3,
            R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here because getView() already returns the inflated view, which the subclasses
        // pass to their controllers.
        presenter = createPresenter();
        setupToolbar();
        titleView = (TextView) getView().findViewById(R.id.title);
        if(AppLockSettings.getBackgroundIndex(getContext()) >= 1){
            view.setBackground(getResources().getDrawable(backgroundResIds[AppLockSettings.getBackgroundIndex(getContext())]));
        }
        else{
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
        // Both verdicts go to onPasscodeEntered, which decides what each verdict means for the
        // current step.
        presenter.setListener(new PatternController.PatternCallback() {
            @Override public void onCorrectPattern(LockPatternView view) {
                String pattern = PatternUtils.patternToString(view.getPattern());
                onPasscodeEntered(pattern, true);
            }

            @Override public void onWrongPattern(LockPatternView view) {
                String pattern = PatternUtils.patternToString(view.getPattern());
                onPasscodeEntered(pattern, false);
            }
        });
        // Without a saved pattern there is no old one to confirm first
        if (AppLockSettings.getPattern(getActivity()) == null) {
            step = STEP_NEW_PASSCODE;
        } else {
            step = STEP_OLD_PASSCODE;
            presenter.setPattern(AppLockSettings.getPattern(getActivity()));
        }
        updateTitle();
    }


    @Override public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        if (passcodeChangeListener != null) {
            // A successful change nulls the listener first, so this null reaches it only when the
            // flow ends without saving.
            passcodeChangeListener.onPasscodeChange(null);
        }
        if (presenter != null) presenter.reset();
    }

    protected abstract PatternController createPresenter();

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.set_password);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Overrides the title set a few lines above when the fragment is in changing mode.
        if (changing) {
            toolbar.setTitle(getString(R.string.change_pass));
        }
    }

    public boolean isChanging() {
        return changing;
    }

    public void setChanging(boolean changing) {
        this.changing = changing;
    }

    /**
     * Any wrong verdict vibrates. In the old step, a correct pattern advances and clears the
     * expected pattern. In the new step, the drawn pattern becomes the expected one whatever the
     * verdict. In the confirm step, a match saves the pattern and a mismatch returns to the new
     * step.
     */
    protected void onPasscodeEntered(String pattern, boolean correct) {
        if(!correct){
            ToastUtil.vibrate(getActivity());
        }
        switch (step) {
            case STEP_OLD_PASSCODE:
                if (correct) {
                    setStep(STEP_NEW_PASSCODE);
                    presenter.setPattern((String) null);
                } else {
                    ToastUtil.showWarningToastResource(getActivity(),R.string.error_old_passcode);
                }
                break;
            case STEP_NEW_PASSCODE:
                // The new step ignores the verdict, so whatever the controller reports with no
                // expected pattern set is accepted.
                presenter.setPattern(pattern);
                setStep(STEP_CONFIRM_PASSCODE);
                break;
            case STEP_CONFIRM_PASSCODE:
                if (correct) {
                    AppLockSettings.setPattern(pattern, getActivity());
                    ToastUtil.showSuccessToastResource(getActivity(),R.string.msg_change_passcode_successfully);
                    // The fragment is popped before the listener is notified. The listener is then
                    // nulled so onDestroy does not also send it null.
                    getFragmentManager().popBackStack();
                    if (passcodeChangeListener != null){
                        passcodeChangeListener.onPasscodeChange(pattern);
                        passcodeChangeListener = null;
                    }
                } else {
                    ToastUtil.showWarningToastResource(getActivity(),R.string.error_new_passcode_not_match);
                    // The controller still holds the first new pattern, but the next drawing
                    // replaces it on the new step.
                    setStep(STEP_NEW_PASSCODE);
                }
                break;
        }
    }

    protected void setStep(int step) {
        this.step = step;
        updateTitle();
    }

    protected void updateTitle() {
        switch (step) {
            case STEP_OLD_PASSCODE:
                titleView.setText(R.string.old_pass);
                break;
            case STEP_NEW_PASSCODE:
                titleView.setText(R.string.new_pass);
                break;
            case STEP_CONFIRM_PASSCODE:
                titleView.setText(R.string.re_en_pass);
                break;
        }
    }

    public void setPasscodeChangeListener(PasscodeChangeListener passcodeChangeListener) {
        this.passcodeChangeListener = passcodeChangeListener;
    }

    public interface PasscodeChangeListener {
        void onPasscodeChange(String newPass);
    }
}
