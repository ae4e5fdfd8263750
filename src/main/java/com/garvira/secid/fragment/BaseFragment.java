/*
 * Base for the pages that switchFragmentPage builds. It inflates each subclass's layout into
 * mRootView, then lets the subclass wire its views. The static switchFragmentPage maps an index to
 * a new page instance and either adds it to page_container or replaces the one held there under
 * FRAG_TAG_MAIN. It records the index in the static currentView, which getCurrentView reads back.
 */
package com.garvira.secid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribevel.common.base.log;
import com.garvira.secid.R;

public abstract class BaseFragment extends Fragment {

    public static final int FRAGMENT_TOKEN = 0;
    public static final int FRAGMENT_APPPORTAL = 1;
    public static final int FRAGMENT_SECBOX = 2;
    public static final int FRAGMENT_CONFIG = 3;

    /**
     * Shared by every instance. It is -1 until a commit succeeds, and again after an unknown
     * index; otherwise it is set only after commit returns without throwing.
     */
    public static int currentView = -1;
    private static final String LOG = "BaseFragment";
    public static final String FRAG_TAG_MAIN = "com.garvira.token.fragment";
    protected View mRootView;
    protected LayoutInflater mInflater = null;

    /**
     * Builds the page for showView and shows it in page_container under FRAG_TAG_MAIN. For an
     * unknown index no fragment is built or shown, currentView becomes -1 and null is returned.
     */
    public static BaseFragment switchFragmentPage(FragmentActivity activity, int showView, int direction) {
        BaseFragment fragment = null;

        switch (showView) {
            case FRAGMENT_TOKEN:
                fragment = new SecTokenFragment();
                break;
            case FRAGMENT_APPPORTAL:
                fragment = new AppProtalFragment();
                break;
            case FRAGMENT_SECBOX:
                fragment = new SecBoxFragment();
                break;
            case FRAGMENT_CONFIG:
                fragment = new ConfigFragment();
                break;
            default:
                currentView = -1;
                return null;
        }


        FragmentTransaction transaction = null;
        FragmentManager fm = activity.getSupportFragmentManager();
        transaction = fm.beginTransaction();
        Fragment oldFragment = fm.findFragmentByTag(FRAG_TAG_MAIN);

        // The first switch adds the page; later ones replace the page tagged FRAG_TAG_MAIN, so one
        // tagged page stays in the container.
        if (oldFragment == null) {
            log.d("add fragment, index:" + showView);
            transaction.add(R.id.page_container, fragment, FRAG_TAG_MAIN);
        } else {
            log.d("replace fragment, index:" + showView);
            transaction.replace(R.id.page_container, fragment, FRAG_TAG_MAIN);
        }

        // commit can throw, for example after the activity has saved its state. The exception is
        // swallowed, currentView keeps its old value, and the new fragment is still returned.
        try {
            transaction.commit();
            currentView = showView;
        } catch (Exception e) {
        }


        return fragment;
    }

    public static int getCurrentView() {
        return currentView;
    }

    /**
     * Looks up by container id rather than tag, returning whatever fragment sits in
     * page_container, or null.
     */
    public static Fragment getCurrentFrag(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        mInflater = inflater;
        // Subclasses must return a valid layout from layoutResID; with attachToRoot false, the
        // fragment system adds the view to container itself.
        mRootView = mInflater.inflate(layoutResID(), container, false);
        // Runs after mRootView is set, so subclasses can call mRootView.findViewById inside
        // onInflateView.
        onInflateView(inflater, container, savedInstanceState);
        mRootView.requestFocus();
        return mRootView;
    }

    protected abstract void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract int layoutResID();
}
