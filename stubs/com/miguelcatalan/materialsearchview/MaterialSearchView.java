// Small replacement for the MaterialSearchView library (not served), written from the app's
// callers: a query field built in code that its menu item opens, reporting text changes
// (onQueryTextChange) and submit (onQueryTextSubmit); a false submit answer closes and clears it,
// as does closeSearch().
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchView extends FrameLayout {
    private final EditText queryText;
    private OnQueryTextListener queryListener;
    private SearchViewListener searchViewListener;
    private boolean open;
    private String oldQuery = "";

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a bare EditText is built here. The library's view also has back, clear and voice
        // buttons and a suggestion list, and this stub has none of them.
        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setHint(android.R.string.search_go);
        addView(queryText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                if (queryListener != null && !TextUtils.equals(newText, oldQuery)) {
                    queryListener.onQueryTextChange(newText);
                }
                oldQuery = newText;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryText.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            show();
            return true;
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.queryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    /** Whether the search view is open. */
    public boolean isSearchOpen() {
        return open;
    }

    /** Closes the search view: clears the text, hides it and reports it closed. */
    public void closeSearch() {
        if (!open) {
            return;
        }
        queryText.setText(null);
        keyboard().hideSoftInputFromWindow(queryText.getWindowToken(), 0);
        setVisibility(GONE);
        open = false;
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    /**
     * Shows at once, whereas the library's showSearch() animates the opening by default on newer
     * platforms.
     */
    private void show() {
        if (open) {
            return;
        }
        queryText.setText(null);
        setVisibility(VISIBLE);
        queryText.requestFocus();
        keyboard().showSoftInput(queryText, 0);
        open = true;
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    private void submit() {
        String query = queryText.getText().toString();
        if (TextUtils.getTrimmedLength(query) > 0
                && (queryListener == null || !queryListener.onQueryTextSubmit(query))) {
            closeSearch();
        }
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public interface OnQueryTextListener {
        /** Query submitted; false lets the view close and clear. */
        boolean onQueryTextSubmit(String query);

        /** Query text changed. */
        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
