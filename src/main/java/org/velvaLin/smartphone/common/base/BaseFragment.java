/*
 * Base fragment that makes subclasses build their own view and provide init(), and stores the host
 * Activity passed to onAttach in mBaseActivity for subclasses to use.
 */
package org.velvaLin.smartphone.common.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.velvaLin.smartphone.common.utils.Logger;

/**
 * The base Fragment implementation from which all Fragments should inherit
 *
 */
public abstract class BaseFragment extends Fragment {

    protected abstract void init();

    protected Activity mBaseActivity;

    @Override
    public abstract View onCreateView(LayoutInflater inflater,
                                      ViewGroup container,
                                      Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.log("******************* on Attached happened ********************");

        // When the attaching context is not an Activity, mBaseActivity keeps its previous value,
        // which is null before any attach.
        if ((context != null) && (context instanceof Activity)) {
            Logger.log("******************* on Attached asigned ********************");

            mBaseActivity = (Activity)context;
        }
    }
}
