/*
 * Shows a caller-built view full screen in its own activity and passes the activity's lifecycle to
 * a handler. show stores the view and the handler in static fields before starting the activity,
 * because an Intent cannot carry them. onCreate attaches, sets the view and reports show, while
 * finish or onDestroy report hide and detach. onDetach clears both statics, so each show call
 * serves a single activity instance.
 */
package com.ralrero.consent.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ConsentFormActivity extends Activity implements FormLifecycle {
    @Nullable
    private static ViewGroup contentView;
    private static FormLifecycle formHandler;

    public static void show(
            @NonNull Context context,
            @NonNull ViewGroup view,
            @NonNull FormLifecycle handler) {
        ConsentFormActivity.contentView = view;
        ConsentFormActivity.formHandler = handler;

        Intent intent = new Intent(context, ConsentFormActivity.class);
        // NEW_TASK lets a non-Activity context start it; EXCLUDE_FROM_RECENTS keeps it out of the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If show was not called first or the view was already released, the activity closes
        // immediately.
        if (contentView == null) {
            this.finish();
            return;
        }
        onAttach(this);
        setContentView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        onShow();
    }

    /**
     * Back is ignored, so the form closes only through finish.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        onHide();
        onDetach(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // After finish the handler is already cleared, so these calls reach it only when the
        // activity is destroyed without finish.
        super.onDestroy();
        onHide();
        onDetach(this);
    }

    @Override
    public final void onAttach(Activity activity) {
        if (formHandler != null) {
            formHandler.onAttach(activity);
        }
    }

    @Override
    public final void onShow() {
        if (formHandler != null) {
            formHandler.onShow();
        }
    }

    @Override
    public final void onHide() {
        if (formHandler != null) {
            formHandler.onHide();
        }
    }

    @Override
    public final void onDetach(Activity activity) {
        if (formHandler != null) {
            formHandler.onDetach(activity);
        }
        contentView = null;
        ConsentFormActivity.formHandler = null;
    }
}
